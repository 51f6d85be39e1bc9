/*
 * Shows a modal dialog for editing one group member, keeps the edits on a cloned row, and saves
 * that row through DbOperations on a background task. The constructor clones the record and calls
 * showDialog, which finds the views, wires the listeners and ends with initFields followed by
 * renderFields(true). Most listeners (toggles, focus loss, More/Less, icon and contact picks) go
 * through applyFieldChanges. That method snapshots the edit texts into their view tags, copies
 * widget state into editedMember and calls renderFields(false), which redraws rows and toggles and
 * writes the snapshot text back. The photo is carried as a base64 string in memberPhoto's tag,
 * with "DELETE" marking a removed photo. Save runs SaveMemberTask, whose onPostExecute copies
 * fields back to originalMember and may offer invites by email or SMS.
 */
package app.ui.handlers;

import androidx.appcompat.app.AlertDialog;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.ui.handlers.LocalDatabase.MemberTable.MemberRow;
import app.util.ColourApplier;

import com.torrenia.mobility.levmobility.LevActivityFrag_EditImage;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.LevActivity_Main.MobilityGroup;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.levmobility.Lev_ThisApplication.LocatedDevice;
import com.torrenia.mobility.trustedlocationaid.R;

import java.io.File;

/**
 * One edit session for a single member. Edits go to editedMember, a clone of selection.memberRecord.
 * originalMember receives the listed fields only after a save succeeds.
 */
public class EditMemberDialog {

    /**
     * Created in the constructor before showDialog runs; SaveMemberTask uses it to check server
     * access, insert or update the member, and close the connection in its finally block.
     */
    public DbOperations dbHelper = null;
    public Context context;
    public Resources resources;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;
    public MobilityGroup mainState;
    /**
     * Working copy cloned from originalMember. Every widget change lands here, and this row is
     * what insertOrUpdateMemberDetails receives on Save.
     */
    public MemberRow editedMember;

    /**
     * groupId, tmmId and registrationId are copied from originalMember only when app.mainActivity
     * is non-null. renderFields uses them for the id text and the title, and enables the negative
     * button only when groupId is set.
     */
    public Long groupId = null;
    public Long tmmId = null;
    public Long registrationId = null;
    /**
     * Holds the group page colour, or the icon set's default hue. showDialog passes its intValue
     * to editDialog.applyStyle, so it has to be set before showDialog runs.
     */
    public Long defaultGroupId;

    /**
     * Set by the More and Less links. When true, renderFields shows every row; when false, it
     * shows only the rows chosen for the current editMode.
     */
    public boolean showAllFields = false;
    /**
     * Becomes true only after onPostExecute sees a positive return code. The Close button then
     * asks the group page to sync and redraw.
     */
    public boolean memberSaved = false;
    public String saveButtonText = null;
    public String deleteButtonText = null;
    public String closeButtonText = null;
    /**
     * Values 1 to 4 choose the user, contact, web and patient layouts by the icons, titles and
     * default rows that renderFields gives them. Any other value uses the record's own icon and
     * the row rules of the default branch. showDialog forces 0 for records that have a regGroupId.
     */
    public int editMode;
    public GroupPage groupPage;
    public MemberRow originalMember;
    /**
     * Passed to ThumbnailGridDialog, so after an icon is picked the fields are applied again and
     * memberIcon shows the new name.
     */
    public Runnable refreshAction = new Runnable() {
        @Override
        public void run() {
            String logTag = String.format("%s.RunnableRefresh: ", "Dialog_EditMember");
            applyFieldChanges();
        }
    };
    /**
     * The device being edited. Its memberRecord is originalMember; isThisDevice and inviteKey
     * decide which delete confirmation is shown.
     */
    public LocatedDevice selection;
    /**
     * Its dialog, icon, titleView and buttons are filled in showDialog. renderFields and
     * initFields touch positiveButton and negativeButton, so they can only run after the dialog
     * has been shown.
     */
    public StyledAlertDialog editDialog;
    public View rootView;
    /**
     * Run from the Grant button of the permission prompt in searchContacts. It asks the main
     * activity for READ_CONTACTS with request code 150.
     */
    public Runnable grantContactsAction = new Runnable() {
        @Override
        public void run() {
            String logTag = String.format("%s.RunnableGrantCONTACTS: ", "Dialog_EditMember");
            ActivityCompat.requestPermissions(app.mainActivity, new String[]{Manifest.permission.READ_CONTACTS}, 150);
        }
    };
    /**
     * Shared by the take-photo and gallery links. It requests WRITE_EXTERNAL_STORAGE with request
     * code 140; the link has to be tapped again after the grant.
     */
    public Runnable grantStorageAction = new Runnable() {
        @Override
        public void run() {
            String logTag = String.format("%s.RunnableGrantPermissionStorage: ", "Dialog_EditMember");
            app.logAction(logTag, "action RunnableGrantPermissionStorage", ActionLog.CATEGORY_ACTION);
            ActivityCompat.requestPermissions(app.mainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 140);
        }
    };
    /**
     * Bitmap currently shown in memberPhoto. The rotate and crop links read it, renderFields
     * replaces it with a fresh decode of the photo tag, and Close recycles it unless it is the
     * shared blank or cross bitmap.
     */
    public Bitmap memberBitmap = null;
    public LinearLayout editLayout;
    public LinearLayout invitesLayout;
    public TableLayout adminTable;
    public LinearLayout thumbnailLayout;
    public LinearLayout photoLayout;
    public TextView instructionsText;
    public TextView joinInstructionText;
    public TextView joinInstructions1Text;
    public TextView joinInstructions2Text;
    public TextView promptText;
    public ProgressBar progressBar;
    public ImageView memberPhoto;
    public ImageView iconImage;
    public TextView iconLabel;
    public TextView rotateText;
    public TextView cropText;
    public TextView fromGalleryText;
    public TextView deletePhotoText;
    public TextView takePhotoText;
    public ImageView memberIcon;
    public TextView memberIconSelectText;
    public LinearLayout topRow;
    public TableLayout topTable;
    public TableRow topTableRow;
    public ToggleButton adminToggle;
    public ToggleButton keyboardToggle;
    public ToggleButton basicToggle;
    public ToggleButton favouriteToggle;
    public ToggleButton smsToggle;
    public ToggleButton inviteBySmsToggle;
    public ToggleButton androidToggle;
    public ToggleButton issueInviteToggle;
    public TextView clearFlagsText;
    public TextView searchPhoneText;
    public TextView searchEmailText;
    public TextView searchWebText;
    public LinearLayout nameRow;
    public LinearLayout info1Row;
    public LinearLayout info2Row;
    public LinearLayout info3Row;
    public LinearLayout info4Row;
    public LinearLayout phoneLayout;
    public LinearLayout emailLayout;
    public LinearLayout webLayout;
    public LinearLayout tmmIdLayout;
    public TableRow moreLessRow;
    public TextView saveText;
    public TextView groupIdText;
    public TextView idText;
    public TextView labelText;
    public TextView info1Text;
    public EditText labelEdit;
    public EditText nameEdit;
    public EditText info1Edit;
    public EditText info2Edit;
    public EditText info3Edit;
    public EditText info4Edit;
    public EditText phoneEdit;
    public EditText emailEdit;
    public EditText webEdit;
    public TextView moreText;
    public TextView lessText;
    public LinearLayout okLayout;
    public TextView okText;
    public TextView errorText;
    public Long savedGroupId;
    public Long savedMemberId;
    public LinearLayout editMemberLayout;
    public LinearLayout phoneTypeRow;
    /**
     * Attached to all nine edit fields. The resource entry name is used only to build the log tag.
     */
    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int id = v.getId();
            String resourceName = context.getResources().getResourceEntryName(id);
            String logTag = String.format("%s.%s.onFocusChange: ", "Dialog_EditMember", resourceName);
            // Only losing focus counts. Moving from one field to the next therefore copies the
            // text just typed into editedMember without waiting for Save.
            if (!hasFocus) {
                logger.log(logTag + "Lost focus");
                applyFieldChanges();
            }
        }
    };
    /**
     * Confirmed delete of the photo. The "DELETE" tag stays on memberPhoto until the next
     * applyFieldChanges copies it into editedMember.iconTag; Save calls applyFieldChanges, so the
     * marker reaches the database write.
     */
    public Runnable deletePhotoAction = new Runnable() {
        @Override
        public void run() {
            String logTag = String.format("%s.RunnableMemberPhotoDelete.run: ", "Dialog_EditMember");
            memberPhoto.setTag("DELETE");
            memberPhoto.setImageDrawable(app.iconSet.roundedBitmap(app.iconSet.crossBitmap));
            memberPhoto.setVisibility(View.GONE);
            rotateText.setVisibility(View.GONE);
            cropText.setVisibility(View.GONE);
            deletePhotoText.setVisibility(View.GONE);
            // With the photo gone, only the take-photo and gallery links stay visible, the same
            // layout initFields uses for a null or "DELETE" tag.
            takePhotoText.setVisibility(View.VISIBLE);
            fromGalleryText.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Runs after the delete confirmation. It points the group page at the member and starts a
     * reload.
     */
    public Runnable deleteMemberAction = new Runnable() {
        @Override
        public void run() {
            String logTag = String.format("%s.RunnableMemberIdDelete.run: ", "Dialog_EditMember");
            mainState.myGroupPage.lastGroupId = originalMember.tmmId;
            groupPage.groupIdFilter = selection.memberRecord.registrationId;
            logger.log(String.format("%s:MyGroupPage.Selected_TMM_ID = %d", logTag, groupPage.lastGroupId));
            logger.log(String.format("%s:MyGroupPage.Selected_RegGroupMemberID = %d", logTag, groupPage.groupIdFilter));
            // A record with a registrationId reloads through the page's reload task, filtered to
            // that id. Without one, the page reloads its device list instead.
            if (groupPage.groupIdFilter != null) {
                groupPage.startReloadTask();
                if (selection.isThisDevice) {
                    app.localDatabase.logger.log(String.format("RegGroupID = %d", selection.memberRecord.regGroupId));
                }
            } else {
                app.localDatabase.logger.log(String.format("RowID = %d", mainState.groupId));
                groupPage.requestReloadDevices(false);
            }
        }
    };
    /**
     * Runs after the remove-invitation confirmation. It hands the invite key and the registration
     * filter to the group page, then starts its member load task.
     */
    public Runnable deleteInviteAction = new Runnable() {
        @Override
        public void run() {
            String logTag = String.format("%s.RunnableInviteIdDelete.run: ", "Dialog_EditMember");
            groupPage.blockId = selection.inviteKey;
            groupPage.groupIdFilter = selection.memberRecord.registrationId;
            logger.log(String.format("%s:MyGroupPage.InviteKey = %d", logTag, groupPage.blockId));
            logger.log(String.format("%s:MyGroupPage.Selected_RegGroupMemberID = %d", logTag, groupPage.groupIdFilter));
            groupPage.startLoadMemberTask();
        }
    };
    /**
     * Callback given to SearchContactsDialog. The work is posted to rootView, so the edits to
     * editedMember and the initFields call run on the UI thread's message queue after the search
     * dialog returns.
     */
    public Runnable applyContactAction = new Runnable() {
        @Override
        public void run() {
            String logTag = String.format("%s.Runnable_ApplySelectedContact.run: ", "Dialog_EditMember");
            try {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // A contact name fills the label only when the label field is empty, so a
                        // label the user has already typed is never replaced.
                        if (labelEdit.getText().length() <= 0) {
                            if (app.searchContactsDialog.selectedName != null) {
                                if (app.searchContactsDialog.selectedName.length() > 0) {
                                    editedMember.label = app.searchContactsDialog.selectedName;
                                }
                            }
                        }
                        // searchMode picks the single field taken from the contact: 0 phone, 1
                        // email, 2 website. These match the modes the three search links pass. A
                        // null or empty selection leaves the field as it was.
                        if (app.searchContactsDialog.searchMode == 0) {
                            if (app.searchContactsDialog.selectedPhone != null) {
                                if (app.searchContactsDialog.selectedPhone.length() > 0) {
                                    editedMember.phone = app.searchContactsDialog.selectedPhone;
                                }
                            }
                        }
                        if (app.searchContactsDialog.searchMode == 1) {
                            if (app.searchContactsDialog.selectedEmail != null) {
                                if (app.searchContactsDialog.selectedEmail.length() > 0) {
                                    editedMember.email = app.searchContactsDialog.selectedEmail;
                                }
                            }
                        }
                        if (app.searchContactsDialog.searchMode == 2) {
                            if (app.searchContactsDialog.selectedWebsite != null) {
                                if (app.searchContactsDialog.selectedWebsite.length() > 0) {
                                    editedMember.web = app.searchContactsDialog.selectedWebsite;
                                }
                            }
                        }
                        // initFields pushes the updated editedMember into the edit texts and
                        // snapshots them into the tags, so a later renderFields keeps the contact
                        // values.
                        initFields();
                    }
                });
            } catch (Exception ex) {
                app.logError(logTag, ex, null);
            }
        }
    };
    /**
     * Read and set inside doInBackground to turn away a second save while one is running, and
     * cleared at the end of each run.
     */
    public boolean saveInProgress = false;

    /**
     * Builds the session and shows the dialog at once. The instance is also stored in
     * app.editMemberDialog. If app.mainActivity is null, the ids and defaultGroupId stay null.
     */
    public EditMemberDialog(GroupPage dialogMyGroupPage, LocatedDevice deviceToEdit, int actionMode) {
        context = AppContextHolder.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        logger = app.dateTimeHelper;
        // Registered before showDialog, so other code that holds only the application object can
        // reach this session.
        app.editMemberDialog = this;
        String logTag = String.format("%s.NEW: ", "Dialog_EditMember");
        groupPage = dialogMyGroupPage;
        selection = deviceToEdit;
        editMode = actionMode;
        mainState = groupPage.myGroup;
        originalMember = selection.memberRecord;
        // Edits go to the clone, so closing without a successful save leaves
        // selection.memberRecord as it was.
        editedMember = originalMember.clone();
        if (app.mainActivity != null) {
            app.mainActivity.restartRefreshTimer();
            groupId = originalMember.groupId;
            tmmId = originalMember.tmmId;
            registrationId = originalMember.registrationId;
            String groupTitle;
            if (groupPage != null) {
                groupTitle = groupPage.lastError;
                // The group page colour becomes the dialog's style colour via applyStyle in
                // showDialog.
                defaultGroupId = groupPage.groupColour;
            } else {
                groupTitle = app.iconSet.defaultColorKey;
                defaultGroupId = (long) app.iconSet.defaultHue;
            }
        }
        try {
            String versionString = "version 1.65 last modified 2017-02-21 12:45";
            logger.log(String.format("%s %s", logTag, versionString));
            // Built before showDialog so the helper exists by the time Save starts SaveMemberTask.
            // Any exception from construction or showDialog is logged by the catch below.
            dbHelper = new DbOperations(app.config, app);
            showDialog();
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * Static entry for the three search links; the session is passed in explicitly as
     * myMemberEntry.
     */
    public static void searchContacts(EditMemberDialog myMemberEntry, int searchMode, String contactName) {
        EditMemberDialog dialog = myMemberEntry;
        String logTag = String.format("%s.searchContacts: ", "Dialog_EditMember");
        // Stays false on older Android and whenever READ_CONTACTS is already granted. When it is
        // true, only the permission prompt is shown and the search is not opened on this call.
        boolean requestPermission = false;
        // Runtime permission checks apply from API 23 (M) onward; below that the permission is
        // granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(dialog.context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermission = true;
                String permissionText = dialog.resources.getString(R.string.yesno_permission_required_for_contacts);
                new YesNoDialog(
                        dialog.resources.getString(R.string.yesno_permissions), null, permissionText, null,
                        dialog.resources.getString(R.string.btn_grant), null,
                        dialog.resources.getString(R.string.btn_cancel),
                        dialog.grantContactsAction, null, null, dialog.app.mainActivity, null);
            }
        }
        if (!requestPermission) {
            // The next line dereferences searchContactsDialog, so it relies on this construction to
            // leave it set.
            if (dialog.app.searchContactsDialog == null) {
                new SearchContactsDialog(dialog.mainState);
            }
            // applyContactAction receives the chosen contact. contactName is the current label
            // text, passed as the starting query.
            dialog.app.searchContactsDialog.showDialog(dialog.applyContactAction, searchMode, contactName);
        }
    }

    /**
     * Central sync point from widgets to editedMember, and the usual way any widget event ends up
     * redrawing the dialog.
     */
    public final void applyFieldChanges() {
        String logTag = String.format("%s.ApplyFieldChanges: ", "Dialog_EditMember");
        try {
            // Must come first: renderFields(false) at the end rewrites every edit text from its
            // tag, so without this snapshot the text just typed would be replaced by older tag
            // values.
            rememberFields();
            // adminFlag is rebuilt from the toggle each time: 0 by default, 1 when checked.
            editedMember.adminFlag = 0L;
            if (adminToggle.isChecked()) {
                editedMember.adminFlag = 1L;
            }
            // Bit 0 of flags is the inverse of basicToggle. With flags 5 (binary 101), a checked
            // toggle clears bit 0 and gives 4; with flags 4 and the toggle unchecked, bit 0 is set
            // and gives 5. The other bits are kept.
            boolean flag = basicToggle.isChecked();
            long bitflag = editedMember.flags;
            if (flag) {
                bitflag = bitflag & ~1L;
            } else {
                bitflag = bitflag | 1L;
            }
            // Only a real change of bit 0 writes the row through its memberTable, and it does so
            // at once rather than waiting for Save.
            if (editedMember.flags != bitflag) {
                editedMember.flags = bitflag;
                editedMember.memberTable.update(editedMember);
            }
            // These setters pack the toggles into the favourite, SMS and Android flag fields.
            // renderFields reads bits 1 and 2 of smsFlags and androidFlags back into the same
            // toggles.
            editedMember.setFavourite(favouriteToggle.isChecked());
            editedMember.setSmsFlags(smsToggle.isChecked(), inviteBySmsToggle.isChecked());
            editedMember.setAndroidFlags(androidToggle.isChecked(), issueInviteToggle.isChecked());
            editedMember.label = labelEdit.getText().toString();
            editedMember.name = nameEdit.getText().toString();
            editedMember.info1 = info1Edit.getText().toString();
            editedMember.info2 = info2Edit.getText().toString();
            editedMember.info3 = info3Edit.getText().toString();
            editedMember.info4 = info4Edit.getText().toString();
            editedMember.phone = phoneEdit.getText().toString();
            editedMember.email = emailEdit.getText().toString();
            editedMember.web = webEdit.getText().toString();
            // A non-empty info1, email, phone or web field marks its row visible, so the collapsed
            // layout keeps showing it. Nothing here turns those marks off; only the clear-flags
            // link does.
            if (editedMember.info1.length() > 0) {
                editedMember.setInfo1Visible(true);
            }
            if (editedMember.email.length() > 0) {
                editedMember.setEmailVisible(true);
            }
            if (editedMember.phone.length() > 0) {
                editedMember.setPhoneVisible(true);
            }
            if (editedMember.web.length() > 0) {
                editedMember.setWebVisible(true);
            }
            // The photo tag is a base64 image string, "DELETE", or null. Copying it here is how
            // photo changes reach the saved row.
            editedMember.iconTag = (String) memberPhoto.getTag();
            // A missing icon name, or one starting with "alphanum_", is derived again from the
            // label, so the letter icon follows label edits. A chosen non-alphanumeric icon is
            // kept.
            if (editedMember.iconName == null) {
                String alphaIconName = app.iconSet.alphanumIconName(editedMember.label);
                editedMember.iconName = alphaIconName;
            } else if (editedMember.iconName.startsWith("alphanum_")) {
                editedMember.iconName = app.iconSet.alphanumIconName(editedMember.label);
            }
            final RoundedBitmapDrawable memberIconDrawable = app.iconSet.roundedThumbnail(editedMember.iconName, null);
            memberIcon.setImageDrawable(memberIconDrawable);
            // False keeps the mode defaults applied by renderFields(true) from being set again
            // over the user's toggle choices.
            renderFields(false);
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * Pushes editedMember into the widgets. It runs once in showDialog and again after a contact
     * pick.
     */
    public final void initFields() {
        String logTag = String.format("%s.InitFields: ", "Dialog_EditMember");
        try {
            // Setting labelEdit's text also fires its TextWatcher, which shows or hides the save
            // controls as the text length changes.
            labelEdit.setText(editedMember.label);
            nameEdit.setText(editedMember.name);
            info1Edit.setText(editedMember.info1);
            info2Edit.setText(editedMember.info2);
            info3Edit.setText(editedMember.info3);
            info4Edit.setText(editedMember.info4);
            phoneEdit.setText(editedMember.phone);
            emailEdit.setText(editedMember.email);
            webEdit.setText(editedMember.web);
            // Save controls are offered only with a non-empty label, the same rule the TextWatcher
            // and renderFields apply.
            if (labelEdit.getText().length() > 0) {
                saveText.setVisibility(View.VISIBLE);
                editDialog.positiveButton.setVisibility(View.VISIBLE);
            } else {
                saveText.setVisibility(View.GONE);
                editDialog.positiveButton.setVisibility(View.GONE);
            }
            String iconTag = editedMember.iconTag;
            memberPhoto.setTag(iconTag);
            Bitmap blankBitmap = app.iconSet.blankBitmap;
            // A null or undecodable tag falls back to the shared blank bitmap, so memberBitmap is
            // always set to something drawable.
            Bitmap tagBitmap = app.iconSet.bitmapFromStringFullSize(iconTag, blankBitmap);
            memberBitmap = tagBitmap;
            memberPhoto.setImageDrawable(app.iconSet.roundedBitmapHuge(tagBitmap));
            // Three cases: a real image string shows the photo with rotate, crop and delete; null
            // or "DELETE" hides the photo and offers take-photo and gallery instead.
            if (iconTag != null) {
                if (!iconTag.equals("DELETE")) {
                    memberPhoto.setVisibility(View.VISIBLE);
                    rotateText.setVisibility(View.VISIBLE);
                    cropText.setVisibility(View.VISIBLE);
                    deletePhotoText.setVisibility(View.VISIBLE);
                    takePhotoText.setVisibility(View.GONE);
                    fromGalleryText.setVisibility(View.GONE);
                } else {
                    memberPhoto.setVisibility(View.GONE);
                    rotateText.setVisibility(View.GONE);
                    cropText.setVisibility(View.GONE);
                    deletePhotoText.setVisibility(View.GONE);
                    takePhotoText.setVisibility(View.VISIBLE);
                    fromGalleryText.setVisibility(View.VISIBLE);
                }
            } else {
                memberPhoto.setVisibility(View.GONE);
                rotateText.setVisibility(View.GONE);
                cropText.setVisibility(View.GONE);
                deletePhotoText.setVisibility(View.GONE);
                takePhotoText.setVisibility(View.VISIBLE);
                fromGalleryText.setVisibility(View.VISIBLE);
            }
            // Snapshots the text just set, so the renderFields(true) that follows in showDialog
            // writes back these values and not empty tags.
            rememberFields();
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * Handles the camera result. The camera writes into the file named by
     * editedMember.captureFileName, which the take-photo link set, so that file name is read
     * rather than the intent's data.
     */
    public void processCapturedImage(Intent intentdata) {
        String logTag = String.format("%s.ProcessCapturedImageFile: ", "Dialog_EditMember");
        String imagefilename = editedMember.captureFileName;
        try {
            if (intentdata == null) {
                logger.log(String.format("%s intentdata == null", logTag));
            }
            // The media scan runs asynchronously and only logs its completion; processImageFile
            // reads the file without waiting for it.
            MediaScannerConnection.scanFile(context,
                    new String[]{imagefilename}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            logger.log(String.format("%s MediaScannerConnection.scanFile onScanCompleted for %s %s", logTag, path, uri));
                        }
                    });
            processImageFile(imagefilename);
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * Handles the gallery pick by turning the returned content Uri into a file path through the
     * media store's DATA column.
     */
    public void processGalleryImage(Intent intentdata) {
        String logTag = String.format("%s.ProcessGalleryImageFile: ", "Dialog_EditMember");
        String imagefilename = null;
        try {
            if (intentdata == null) {
                logger.log(String.format("%s intentdata == null", logTag));
            }
            String[] imagePathProjection = {MediaStore.Images.Media.DATA};
            Cursor cursor = app.getContentResolver().query(intentdata.getData(), imagePathProjection, null, null, null);
            if (cursor != null) {
                try {
                    // No row, or no DATA column, leaves imagefilename null, and processImageFile
                    // then shows the cross bitmap.
                    if (cursor.getCount() >= 1) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(imagePathProjection[0]);
                        imagefilename = (columnIndex >= 0) ? cursor.getString(columnIndex) : null;
                    }
                } catch (Exception ex) {
                    app.logError(logTag, ex, null);
                } finally {
                    // The cursor is closed in finally, so it is released even when reading the row
                    // throws.
                    cursor.close();
                }
            }
            processImageFile(imagefilename);
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * Loads an image file into the photo preview, stores it as a base64 JPEG tag, applies the
     * fields and opens the crop editor when the image is not square.
     */
    public void processImageFile(String imagefilename) {
        String logTag = String.format("%s.ProcessImageFile: ", "Dialog_EditMember");
        boolean autoCrop = false;
        Bitmap memberPhotoBitmap = null;
        String imageString = null;
        try {
            // Cleared first so a failed load cannot leave the previous photo as the rotate or crop
            // source.
            memberBitmap = null;
            // A null file name shows the cross bitmap and leaves imageString null, so the tag is
            // cleared and the take-photo and gallery links come back.
            if (imagefilename == null) {
                logger.log(String.format("%s image filename == null", logTag));
                memberPhotoBitmap = app.iconSet.crossBitmap;
                memberBitmap = memberPhotoBitmap;
            } else {
                try {
                    logger.log(String.format("%s getting image from %s", logTag, imagefilename));
                    // Decoded with a requested size of 136 by 136 rather than at full size.
                    Bitmap bm = app.iconSet.decodeSampledBitmapFromFile(imagefilename, 136, 136, true);
                    memberBitmap = bm;
                    if (bm != null) {
                        // Non-square images are sent to the crop editor
                        autoCrop = true;
                        logger.log(String.format("%s imgMemberPhotoDBBitmap bm.getWidth()=%d, bm.getHeight()=%d, bm.getDensity()=%d", logTag, bm.getWidth(), bm.getHeight(), bm.getDensity()));
                        // Example: a decoded 136x102 bitmap keeps autoCrop true and opens the crop
                        // editor; a 136x136 one does not.
                        if (bm.getWidth() == bm.getHeight()) {
                            autoCrop = false;
                        }
                        // The JPEG base64 string becomes memberPhoto's tag below, and
                        // applyFieldChanges then copies it into editedMember.iconTag.
                        imageString = app.iconSet.bitmapToBase64Jpg(bm);
                        memberPhotoBitmap = memberBitmap;
                    } else {
                        autoCrop = true;
                    }
                } catch (Exception ex) {
                    app.logError(logTag, ex, null);
                    // A failed decode falls back to the cross bitmap with no image string, so the
                    // photo controls are hidden.
                    memberPhotoBitmap = app.iconSet.crossBitmap;
                    memberBitmap = memberPhotoBitmap;
                    imageString = null;
                }
            }
            // Guarantees roundedBitmapHuge below always gets a bitmap to draw.
            if (memberPhotoBitmap == null) {
                memberPhotoBitmap = app.iconSet.crossBitmap;
            }
            // Same visibility rule as initFields and renderFields, driven by the string about to
            // become the tag.
            if (imageString != null) {
                if (!imageString.equals("DELETE")) {
                    memberPhoto.setVisibility(View.VISIBLE);
                    rotateText.setVisibility(View.VISIBLE);
                    cropText.setVisibility(View.VISIBLE);
                    deletePhotoText.setVisibility(View.VISIBLE);
                    takePhotoText.setVisibility(View.GONE);
                    fromGalleryText.setVisibility(View.GONE);
                } else {
                    memberPhoto.setVisibility(View.GONE);
                    rotateText.setVisibility(View.GONE);
                    cropText.setVisibility(View.GONE);
                    deletePhotoText.setVisibility(View.GONE);
                    takePhotoText.setVisibility(View.VISIBLE);
                    fromGalleryText.setVisibility(View.VISIBLE);
                }
            } else {
                memberPhoto.setVisibility(View.GONE);
                rotateText.setVisibility(View.GONE);
                cropText.setVisibility(View.GONE);
                deletePhotoText.setVisibility(View.GONE);
                takePhotoText.setVisibility(View.VISIBLE);
                fromGalleryText.setVisibility(View.VISIBLE);
            }
            // The tag has to be set before applyFieldChanges runs, because that call copies it
            // into editedMember and renderFields decodes memberBitmap again from it.
            memberPhoto.setTag(imageString);
            memberPhoto.setImageDrawable(app.iconSet.roundedBitmapHuge(memberPhotoBitmap));
            memberPhoto.invalidate();
            applyFieldChanges();
            // Clicking the crop link opens the image editor on the current memberBitmap, which by
            // this point has been decoded again from the new tag.
            if (autoCrop) {
                cropText.performClick();
            }
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * Stores each edit field's current text as its view tag. These tags are the snapshot that
     * renderFields writes back, so this must run before any renderFields call that should keep the
     * typed text.
     */
    public final void rememberFields() {
        String logTag = String.format("%s.RememberFields: ", "Dialog_EditMember");
        try {
            labelEdit.setTag(labelEdit.getText().toString());
            nameEdit.setTag(nameEdit.getText().toString());
            info1Edit.setTag(info1Edit.getText().toString());
            info2Edit.setTag(info2Edit.getText().toString());
            info3Edit.setTag(info3Edit.getText().toString());
            info4Edit.setTag(info4Edit.getText().toString());
            phoneEdit.setTag(phoneEdit.getText().toString());
            emailEdit.setTag(emailEdit.getText().toString());
            webEdit.setTag(webEdit.getText().toString());
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * Rotates by the given degrees and hands the result to setMemberImage. A null or recycled
     * bitmap is passed through unrotated.
     */
    public void rotateBitmap(Bitmap theBitmap, int orientation, boolean skip) {
        String logTag = String.format("%s.bitmapRotate: ", "Dialog_EditMember");
        try {
            if (theBitmap != null && !theBitmap.isRecycled()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                // createBitmap with the matrix swaps the size for quarter turns: a 136x102 bitmap
                // rotated by 90 comes out 102x136. The final true turns on filtering.
                Bitmap rotatedBitmap = Bitmap.createBitmap(theBitmap, 0, 0, theBitmap.getWidth(), theBitmap.getHeight(), matrix, true);
                theBitmap = rotatedBitmap;
            }
            // With skip true, setMemberImage changes nothing, so the rotation is discarded.
            setMemberImage(theBitmap, skip);
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * Redraws the whole form from editedMember and the field tags. resetDialog is true only for
     * the call from showDialog, where it also applies per-mode defaults and the title-bar icon.
     */
    public final void renderFields(boolean resetDialog) {
        String logTag = String.format("%s.renderEditMemberFields: ", "Dialog_EditMember");
        if (resetDialog) {
            // Null phoneTypeId and extraId are set to 0 once, at the first render.
            if (editedMember.phoneTypeId == null) {
                editedMember.phoneTypeId = 0L;
            }
            // Label-derived letter icon used as the backup when editedMember.iconName has no
            // thumbnail.
            String backupIconName = app.iconSet.alphanumIconName(editedMember.label);
            final RoundedBitmapDrawable memberIconDrawable = app.iconSet.roundedThumbnail(editedMember.iconName, backupIconName);
            memberIcon.setImageDrawable(memberIconDrawable);
            if (editedMember.extraId == null) {
                editedMember.extraId = 0L;
            }
            // Example: tmmId 12345, registrationId 7 and groupId 3 give "345-12-7-3" (12345 % 1000
            // padded to three digits, then 12345 / 1000). tmmId 5 gives "005-0-7-3". With every id
            // null the text is "0-0".
            int groupIdInt;
            if (groupId == null) {
                groupIdText.setText("");
                groupIdInt = 0;
            } else {
                groupIdInt = groupId.intValue();
                groupIdText.setText(String.format("%d", groupIdInt));
            }
            String idText_text;
            if (tmmId == null) {
                idText_text = String.format("%d-%d", registrationId == null ? 0 : registrationId, groupIdInt);
            } else {
                idText_text = String.format("%03d-%d-%d-%d", tmmId.intValue() % 1000, tmmId.intValue() / 1000, registrationId == null ? 0 : registrationId, groupIdInt);
            }
            idText.setText(idText_text);
            // Modes 1 to 4 hide the icon image, put a fixed mode icon on the title and preset the
            // SMS and Android flags; any other mode shows the record's own icon through
            // setDialogIcon.
            if (editMode != 1) {
                if (editMode != 2) {
                    if (editMode != 3) {
                        if (editMode != 4) {
                            setDialogIcon(editedMember);
                        } else {
                            iconImage.setImageDrawable(null);
                            iconImage.setVisibility(View.GONE);
                            iconLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            // Patient mode: the info1 row is marked visible, SMS bit 1 and Android
                            // bit 1 are set, and both invite bits are cleared.
                            setLeftDrawable(iconLabel, app.iconSet.patients32);
                            editedMember.setInfo1Visible(true);
                            editedMember.setSmsFlags(true, false);
                            editedMember.setAndroidFlags(true, false);
                        }
                    } else {
                        iconImage.setImageDrawable(null);
                        iconImage.setVisibility(View.GONE);
                        iconLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        // Web mode: the web row is marked visible and all SMS and Android flags
                        // are cleared.
                        setLeftDrawable(iconLabel, app.iconSet.www32);
                        editedMember.setWebVisible(true);
                        editedMember.setSmsFlags(false, false);
                        editedMember.setAndroidFlags(false, false);
                    }
                } else {
                    iconImage.setImageDrawable(null);
                    iconImage.setVisibility(View.GONE);
                    iconLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    // Contact mode: the email and phone rows are marked visible, and both SMS and
                    // both Android bits are set.
                    setLeftDrawable(iconLabel, app.iconSet.contact32);
                    editedMember.setEmailVisible(true);
                    editedMember.setPhoneVisible(true);
                    editedMember.setSmsFlags(true, true);
                    editedMember.setAndroidFlags(true, true);
                }
            } else {
                iconImage.setImageDrawable(null);
                iconImage.setVisibility(View.GONE);
                iconLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                // User mode: both SMS and both Android bits are set, with no row forced visible.
                setLeftDrawable(iconLabel, app.iconSet.user32);
                editedMember.setSmsFlags(true, true);
                editedMember.setAndroidFlags(true, true);
            }
        }

        // From here on runs on every call, mapping editedMember's flags back onto the toggles.
        adminToggle.setChecked(editedMember.adminFlag != 0);
        app.updateToggleIcon(adminToggle);
        // The reverse of applyFieldChanges: basic is checked when bit 0 of flags is clear.
        basicToggle.setChecked((editedMember.flags & 1L) == 0);
        app.updateToggleIcon(basicToggle);
        favouriteToggle.setChecked(editedMember.isFavourite());
        app.updateToggleIcon(favouriteToggle);
        // Bit 1 of smsFlags drives the SMS toggle and bit 2 the invite-by-SMS toggle; androidFlags
        // uses the same bits for the Android and issue-invite toggles.
        smsToggle.setChecked((editedMember.smsFlags & 1L) != 0);
        app.updateToggleIcon(smsToggle);
        androidToggle.setChecked((editedMember.androidFlags & 1L) != 0);
        app.updateToggleIcon(androidToggle);
        issueInviteToggle.setChecked((editedMember.androidFlags & 2L) != 0);
        app.updateToggleIcon(issueInviteToggle);
        issueInviteToggle.setVisibility(View.VISIBLE);
        inviteBySmsToggle.setChecked((editedMember.smsFlags & 2L) != 0);
        app.updateToggleIcon(inviteBySmsToggle);
        // The invite-by-SMS toggle is always hidden here, while the issue-invite toggle is always
        // shown.
        inviteBySmsToggle.setVisibility(View.GONE);
        // The invites row is offered only when the Android toggle is on and the record has no
        // regGroupId yet.
        boolean showIssueInvite = (androidToggle.isChecked() && editedMember.regGroupId == null);
        invitesLayout.setVisibility(showIssueInvite ? View.VISIBLE : View.GONE);
        // Each mode either shows every row when showAllFields is true or a fixed set when it is
        // false. The title names the original label: an edit title when registrationId is set,
        // otherwise a new-record title.
        switch (editMode) {
            case 4:
                if (showAllFields) {
                    phoneTypeRow.setVisibility(View.VISIBLE);
                    invitesLayout.setVisibility(showIssueInvite ? View.VISIBLE : View.GONE);
                    info1Row.setVisibility(View.VISIBLE);
                    info2Row.setVisibility(View.VISIBLE);
                    info3Row.setVisibility(View.VISIBLE);
                    info4Row.setVisibility(View.VISIBLE);
                    phoneLayout.setVisibility(View.VISIBLE);
                    emailLayout.setVisibility(View.VISIBLE);
                    webLayout.setVisibility(View.VISIBLE);
                    tmmIdLayout.setVisibility(View.VISIBLE);
                } else {
                    phoneTypeRow.setVisibility(View.GONE);
                    // Collapsed patient mode keeps only the info1 and info2 rows.
                    invitesLayout.setVisibility(View.GONE);
                    info1Row.setVisibility(View.VISIBLE);
                    info2Row.setVisibility(View.VISIBLE);
                    info3Row.setVisibility(View.GONE);
                    info4Row.setVisibility(View.GONE);
                    phoneLayout.setVisibility(View.GONE);
                    emailLayout.setVisibility(View.GONE);
                    webLayout.setVisibility(View.GONE);
                    tmmIdLayout.setVisibility(View.GONE);
                }
                if (registrationId != null) {
                    editDialog.setTitle(String.format("%s\n%s", resources.getString(R.string.editmember_title_edit), originalMember.label));
                } else {
                    if (originalMember.label != null) {
                        editDialog.setTitle(String.format("%s\n%s", resources.getString(R.string.editmember_title_new_patient), originalMember.label));
                    } else {
                        editDialog.setTitle(resources.getString(R.string.editmember_title_new_patient));
                    }
                }
                break;
            case 3:
                if (showAllFields) {
                    phoneTypeRow.setVisibility(View.VISIBLE);
                    invitesLayout.setVisibility(showIssueInvite ? View.VISIBLE : View.GONE);
                    info1Row.setVisibility(View.VISIBLE);
                    info2Row.setVisibility(View.VISIBLE);
                    info3Row.setVisibility(View.VISIBLE);
                    info4Row.setVisibility(View.VISIBLE);
                    phoneLayout.setVisibility(View.VISIBLE);
                    emailLayout.setVisibility(View.VISIBLE);
                    webLayout.setVisibility(View.VISIBLE);
                    tmmIdLayout.setVisibility(View.VISIBLE);
                } else {
                    phoneTypeRow.setVisibility(View.GONE);
                    invitesLayout.setVisibility(View.GONE);
                    info1Row.setVisibility(View.GONE);
                    info2Row.setVisibility(View.GONE);
                    info3Row.setVisibility(View.GONE);
                    info4Row.setVisibility(View.GONE);
                    phoneLayout.setVisibility(View.GONE);
                    emailLayout.setVisibility(View.GONE);
                    // Collapsed web mode keeps only the web row.
                    webLayout.setVisibility(View.VISIBLE);
                    tmmIdLayout.setVisibility(View.GONE);
                }
                if (registrationId != null) {
                    editDialog.setTitle(String.format("%s\n%s", resources.getString(R.string.editmember_title_edit_web), originalMember.label));
                } else {
                    if (originalMember.label != null) {
                        editDialog.setTitle(String.format("%s\n%s", resources.getString(R.string.editmember_title_new_web), originalMember.label));
                    } else {
                        editDialog.setTitle(resources.getString(R.string.editmember_title_new_web));
                    }
                }
                break;
            case 2:
                if (showAllFields) {
                    phoneTypeRow.setVisibility(View.VISIBLE);
                    invitesLayout.setVisibility(showIssueInvite ? View.VISIBLE : View.GONE);
                    info1Row.setVisibility(View.VISIBLE);
                    info2Row.setVisibility(View.VISIBLE);
                    info3Row.setVisibility(View.VISIBLE);
                    info4Row.setVisibility(View.VISIBLE);
                    phoneLayout.setVisibility(View.VISIBLE);
                    emailLayout.setVisibility(View.VISIBLE);
                    webLayout.setVisibility(View.VISIBLE);
                    tmmIdLayout.setVisibility(View.VISIBLE);
                } else {
                    phoneTypeRow.setVisibility(View.GONE);
                    invitesLayout.setVisibility(View.GONE);
                    info1Row.setVisibility(View.GONE);
                    info2Row.setVisibility(View.GONE);
                    info3Row.setVisibility(View.GONE);
                    info4Row.setVisibility(View.GONE);
                    // Collapsed contact mode keeps the phone and email rows.
                    phoneLayout.setVisibility(View.VISIBLE);
                    emailLayout.setVisibility(View.VISIBLE);
                    webLayout.setVisibility(View.GONE);
                    tmmIdLayout.setVisibility(View.GONE);
                }
                if (registrationId != null) {
                    editDialog.setTitle(String.format("%s\n%s", resources.getString(R.string.editmember_title_edit), originalMember.label));
                } else {
                    if (originalMember.label != null) {
                        editDialog.setTitle(String.format("%s\n%s", resources.getString(R.string.editmember_title_new_contact), originalMember.label));
                    } else {
                        editDialog.setTitle(resources.getString(R.string.editmember_title_new_contact));
                    }
                }
                break;
            case 1:
                if (showAllFields) {
                    phoneTypeRow.setVisibility(View.VISIBLE);
                    invitesLayout.setVisibility(showIssueInvite ? View.VISIBLE : View.GONE);
                    info1Row.setVisibility(View.VISIBLE);
                    info2Row.setVisibility(View.VISIBLE);
                    info3Row.setVisibility(View.VISIBLE);
                    info4Row.setVisibility(View.VISIBLE);
                    phoneLayout.setVisibility(View.VISIBLE);
                    emailLayout.setVisibility(View.VISIBLE);
                    webLayout.setVisibility(View.VISIBLE);
                    tmmIdLayout.setVisibility(View.VISIBLE);
                } else {
                    phoneTypeRow.setVisibility(View.GONE);
                    invitesLayout.setVisibility(View.GONE);
                    info1Row.setVisibility(View.GONE);
                    info2Row.setVisibility(View.GONE);
                    info3Row.setVisibility(View.GONE);
                    info4Row.setVisibility(View.GONE);
                    // Collapsed user mode also keeps phone and email; the new-record title depends
                    // on app.flagF1.
                    phoneLayout.setVisibility(View.VISIBLE);
                    emailLayout.setVisibility(View.VISIBLE);
                    webLayout.setVisibility(View.GONE);
                    tmmIdLayout.setVisibility(View.GONE);
                }
                if (registrationId != null) {
                    editDialog.setTitle(String.format("%s\n%s", resources.getString(R.string.editmember_title_edit), originalMember.label));
                } else {
                    if (originalMember.label != null) {
                        editDialog.setTitle(String.format("%s\n%s", resources.getString(app.flagF1 ? R.string.editmember_title_new_user : R.string.editmember_title_new_member), originalMember.label));
                    } else {
                        editDialog.setTitle(resources.getString(app.flagF1 ? R.string.editmember_title_new_user : R.string.editmember_title_new_member));
                    }
                }
                break;
            default:
                if (showAllFields) {
                    phoneTypeRow.setVisibility(View.VISIBLE);
                    invitesLayout.setVisibility(showIssueInvite ? View.VISIBLE : View.GONE);
                    info1Row.setVisibility(View.VISIBLE);
                    info2Row.setVisibility(View.VISIBLE);
                    info3Row.setVisibility(View.VISIBLE);
                    info4Row.setVisibility(View.VISIBLE);
                    phoneLayout.setVisibility(View.VISIBLE);
                    emailLayout.setVisibility(View.VISIBLE);
                    webLayout.setVisibility(View.VISIBLE);
                    tmmIdLayout.setVisibility(View.VISIBLE);
                } else {
                    // Only rows that are flagged or already filled in are shown
                    phoneTypeRow.setVisibility(View.GONE);
                    invitesLayout.setVisibility(View.GONE);
                    // A row shows when its visibility flag is set or its field has text. info2 to
                    // info4 have no flag, so they depend on text alone.
                    info1Row.setVisibility(!editedMember.isInfo1Visible() && editedMember.info1.length() <= 0 ? View.GONE : View.VISIBLE);
                    info2Row.setVisibility(editedMember.info2.length() > 0 ? View.VISIBLE : View.GONE);
                    info3Row.setVisibility(editedMember.info3.length() > 0 ? View.VISIBLE : View.GONE);
                    info4Row.setVisibility(editedMember.info4.length() > 0 ? View.VISIBLE : View.GONE);
                    phoneLayout.setVisibility(!editedMember.isPhoneVisible() && editedMember.phone.length() <= 0 ? View.GONE : View.VISIBLE);
                    emailLayout.setVisibility(!editedMember.isEmailVisible() && editedMember.email.length() <= 0 ? View.GONE : View.VISIBLE);
                    webLayout.setVisibility(!editedMember.isWebVisible() && editedMember.web.length() <= 0 ? View.GONE : View.VISIBLE);
                    // A web value already saved on the original record keeps the web row shown,
                    // even after the edited value has been emptied.
                    if (originalMember.web != null && originalMember.web.length() > 0) {
                        webLayout.setVisibility(View.VISIBLE);
                    }
                    tmmIdLayout.setVisibility(View.GONE);
                }
                if (registrationId == null) {
                    if (originalMember.label != null) {
                        editDialog.setTitle(String.format("%s\n%s", resources.getString(app.flagF1 ? R.string.editmember_title_new_user : R.string.editmember_title_new_member), originalMember.label));
                    } else {
                        editDialog.setTitle(resources.getString(app.flagF1 ? R.string.editmember_title_new_user : R.string.editmember_title_new_member));
                    }
                } else {
                    editDialog.setTitle(String.format("%s\n%s", resources.getString(R.string.editmember_title_edit), originalMember.label));
                }
                break;
        }
        // Only one of the two toggles is visible. Admin shows when it is checked or basic is
        // unchecked. Example: adminFlag 0 with bit 0 of flags clear shows basic; with bit 0 set it
        // shows admin.
        if (adminToggle.isChecked() || !basicToggle.isChecked()) {
            basicToggle.setVisibility(View.GONE);
            adminToggle.setVisibility(View.VISIBLE);
        } else {
            basicToggle.setVisibility(View.VISIBLE);
            adminToggle.setVisibility(View.GONE);
        }
        if (showAllFields) {
            moreText.setVisibility(View.GONE);
            lessText.setVisibility(View.VISIBLE);
        } else {
            moreText.setVisibility(View.VISIBLE);
            lessText.setVisibility(View.GONE);
        }
        // Writes back the text snapshot taken by rememberFields. Setting labelEdit fires its
        // watcher, so the save controls follow the restored label.
        labelEdit.setText((String) labelEdit.getTag());
        nameEdit.setText((String) nameEdit.getTag());
        info1Edit.setText((String) info1Edit.getTag());
        info2Edit.setText((String) info2Edit.getTag());
        info3Edit.setText((String) info3Edit.getTag());
        info4Edit.setText((String) info4Edit.getTag());
        phoneEdit.setText((String) phoneEdit.getTag());
        emailEdit.setText((String) emailEdit.getTag());
        webEdit.setText((String) webEdit.getTag());
        if (labelEdit.getText().length() > 0) {
            saveText.setVisibility(View.VISIBLE);
            editDialog.positiveButton.setVisibility(View.VISIBLE);
        } else {
            saveText.setVisibility(View.GONE);
            editDialog.positiveButton.setVisibility(View.GONE);
        }
        // The photo is decoded again from its tag on every render, so memberBitmap always matches
        // the stored string, including after a rotation.
        Bitmap blankBitmap = app.iconSet.blankBitmap;
        String iconTag = (String) memberPhoto.getTag();
        Bitmap bitmapFromTag = app.iconSet.bitmapFromStringFullSize(iconTag, blankBitmap);
        memberBitmap = bitmapFromTag;
        memberPhoto.setImageDrawable(app.iconSet.roundedBitmapHuge(bitmapFromTag));
        if (iconTag != null) {
            if (!iconTag.equals("DELETE")) {
                memberPhoto.setVisibility(View.VISIBLE);
                rotateText.setVisibility(View.VISIBLE);
                cropText.setVisibility(View.VISIBLE);
                deletePhotoText.setVisibility(View.VISIBLE);
                takePhotoText.setVisibility(View.GONE);
                fromGalleryText.setVisibility(View.GONE);
            } else {
                memberPhoto.setVisibility(View.GONE);
                rotateText.setVisibility(View.GONE);
                cropText.setVisibility(View.GONE);
                deletePhotoText.setVisibility(View.GONE);
                takePhotoText.setVisibility(View.VISIBLE);
                fromGalleryText.setVisibility(View.VISIBLE);
            }
        } else {
            memberPhoto.setVisibility(View.GONE);
            rotateText.setVisibility(View.GONE);
            cropText.setVisibility(View.GONE);
            deletePhotoText.setVisibility(View.GONE);
            takePhotoText.setVisibility(View.VISIBLE);
            fromGalleryText.setVisibility(View.VISIBLE);
        }
        // Fields and Save are enabled on every render.
        editLayout.setEnabled(true);
        groupIdText.setEnabled(true);
        idText.setEnabled(true);
        labelEdit.setEnabled(true);
        nameEdit.setEnabled(true);
        info1Edit.setEnabled(true);
        info2Edit.setEnabled(true);
        info3Edit.setEnabled(true);
        info4Edit.setEnabled(true);
        phoneEdit.setEnabled(true);
        emailEdit.setEnabled(true);
        webEdit.setEnabled(true);
        editDialog.positiveButton.setEnabled(true);
        // Delete needs a known groupId, so a record without one cannot be deleted from here.
        if (groupId == null) {
            editDialog.negativeButton.setEnabled(false);
        } else {
            editDialog.negativeButton.setEnabled(true);
        }
    }

    /**
     * Puts the record's own icon on the dialog title. When there is no photo tag it may replace
     * displayRecord.iconName in place.
     */
    public void setDialogIcon(MemberRow displayRecord) {
        String logTag = String.format("%s.setMyDialogIcon: ", "Dialog_EditMember");
        RoundedBitmapDrawable iconDrawable = null;
        int paddingDp = 1;
        // With no selection the drawable stays null and the title icon is cleared.
        if (selection != null) {
            if (displayRecord.iconTag == null) {
                String altIcon = app.iconSet.alphanumIconName(displayRecord.label);
                if (displayRecord.iconName == null) {
                    displayRecord.iconName = altIcon;
                }
                // Both a null name and the generic "alphanum_az09_32" name are swapped for the
                // letter icon derived from the label.
                if (displayRecord.iconName.equals("alphanum_az09_32")) {
                    displayRecord.iconName = altIcon;
                }
                iconDrawable = app.iconSet.roundedThumbnail(displayRecord.iconName, altIcon);
            } else {
                // A photo tag is decoded from its string and drawn rounded in place of the named
                // icon.
                Bitmap iconBitmap = app.iconSet.decodeBitmapFromString(displayRecord.iconTag);
                iconDrawable = app.iconSet.roundedBitmap(iconBitmap);
            }
        }
        // Padding is 6 dp for named icons and 1 dp for a photo. At density 2.0 that gives 12 px or
        // 2 px.
        int paddingPx = (int) ((displayRecord.iconTag == null ? 6 : paddingDp) * app.displayMetrics.density);
        iconImage.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        iconImage.setImageDrawable(iconDrawable);
        iconImage.setVisibility(View.VISIBLE);
        iconLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Clears the title's left drawable so that a mode icon set by renderFields cannot sit next
        // to the record icon.
        setLeftDrawable(iconLabel, null);
    }

    /**
     * Checks the fields the current mode requires, collects one message line for each missing
     * field, and shows them together in errorText.
     */
    public final boolean validateFields() {
        boolean dataOK = true;
        StringBuilder msgText = new StringBuilder("");
        String appendLine = "\n";
        // A label is always required. In mode 2 with an empty label and no phone or email, two
        // lines are shown, separated by a newline.
        if (ColourApplier.textLength(labelEdit) == 0) {
            dataOK = false;
            ColourApplier.appendLine(resources, R.string.editmember_please_enter_name, msgText, appendLine);
        }
        // Contact mode needs a phone or an email; either one is enough.
        if (editMode == 2) {
            if (ColourApplier.textLength(phoneEdit) == 0 && ColourApplier.textLength(emailEdit) == 0) {
                dataOK = false;
                ColourApplier.appendLine(resources, R.string.editmember_please_enter_phone_or_email, msgText, appendLine);
            }
        }
        // Web mode needs a web address.
        if (editMode == 3) {
            if (ColourApplier.textLength(webEdit) == 0) {
                dataOK = false;
                ColourApplier.appendLine(resources, R.string.editmember_please_enter_web, msgText, appendLine);
            }
        }
        if (!dataOK) {
            errorText.setText(msgText.toString());
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
        // The OK areas from a previous save are hidden on each check, whatever the outcome.
        okText.setVisibility(View.GONE);
        okLayout.setVisibility(View.GONE);
        return dataOK;
    }

    /**
     * Hides the soft keyboard before saving, using labelEdit's window token to name the window.
     */
    public void hideKeyboard() {
        String logTag = String.format("%s.ToggleKeyboardOff: ", "Dialog_EditMember");
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean iKeyboardOn = imm.isActive();
        if (iKeyboardOn) {
            logger.log(logTag + "imm.isActive() == true");
            imm.hideSoftInputFromWindow(labelEdit.getWindowToken(), 0);
        } else {
            logger.log(logTag + "imm.isActive() == false");
        }
    }

    /**
     * Replaces only the left compound drawable. getCompoundDrawables returns left, top, right and
     * bottom, so indices 1 to 3 are kept.
     */
    public void setLeftDrawable(TextView whichText, Drawable leftDrawable) {
        String logTag = String.format("%s.setLeftDrawable: ", "Dialog_EditMember");
        Drawable[] d = whichText.getCompoundDrawables();
        whichText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, d[1], d[2], d[3]);
    }

    /**
     * Unless skip is set, makes the bitmap the current photo: memberBitmap, the base64 JPEG tag
     * and the drawn image all change together.
     */
    public void setMemberImage(Bitmap theBitmap, boolean skip) {
        String logTag = String.format("%s.setMemberImage: ", "Dialog_EditMember");
        logger.log(logTag);
        if (!skip) {
            memberBitmap = theBitmap;
            String bitmapString64 = app.iconSet.bitmapToBase64Jpg(theBitmap);
            memberPhoto.setTag(bitmapString64);
            memberPhoto.setImageDrawable(app.iconSet.roundedBitmapOrCircle(theBitmap));
            memberPhoto.invalidate();
        }
    }

    public final void showDialog() {
        String logTag = "Dialog_EditMember" + ".showDialog: ";
        try {
            // Context and resources are fetched again from the holder, since showDialog also reads
            // them itself.
            context = AppContextHolder.appContext;
            resources = context.getResources();
            int linkColour = ContextCompat.getColor(context, R.color.green1);
            saveButtonText = resources.getString(R.string.btn_save);
            // A record that already has a regGroupId is forced into mode 0 and gets a Delete
            // button; any other record gets no delete text.
            if (editedMember.regGroupId == null) {
                deleteButtonText = null;
            } else {
                editMode = 0;
                deleteButtonText = resources.getString(R.string.btn_delete);
            }
            closeButtonText = resources.getString(R.string.btn_close);
            // Wraps the dialog_editnew_member layout; contentView and builder come from this
            // wrapper.
            editDialog = new StyledAlertDialog(app.mainActivity,
                    R.layout.dialog_editnew_member);
            View view = editDialog.contentView;
            AlertDialog.Builder alertBuilder = editDialog.builder;
            if (app.flagF1) {
                alertBuilder.setTitle(resources.getString(R.string.editmember_title_user));
            } else {
                alertBuilder.setTitle(resources.getString(R.string.editmember_title));
            }
            alertBuilder.setView(view);
            // Null here on purpose: the real save listener is attached to positiveButton after
            // show, so a click does not close the dialog and validation errors and save progress
            // stay visible.
            alertBuilder.setPositiveButton(saveButtonText, null);
            // Delete asks for confirmation in one of three forms: removing this device,
            // withdrawing a pending invite, or deleting another member. Each runs its matching
            // action on yes, and the edit dialog closes straight away whatever the answer.
            alertBuilder.setNegativeButton(deleteButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String logTag = String.format("%s.DeleteClick: ", "Dialog_EditMember");
                    app.logAction(logTag, "action DeleteClick", ActionLog.CATEGORY_ACTION);
                    if (selection.isThisDevice) {
                        String blockTitle = resources.getString(R.string.yesno_confirm_delete);
                        String yesButton = resources.getString(R.string.btn_delete);
                        String noButton = resources.getString(R.string.btn_cancel);
                        String yesnoMessage = String.format("%s %s %s %s.", resources.getString(R.string.yesno_delete_your_device), selection.deviceName, resources.getString(R.string.yesno_from_group), groupPage.myGroup.groupName);
                        new YesNoDialog(
                                blockTitle, null, yesnoMessage, null,
                                yesButton, null, noButton,
                                deleteMemberAction, null, null, app.mainActivity, null);
                    } else if (selection.inviteKey != null) {
                        String remove = resources.getString(R.string.yesno_remove_invitation);
                        // The invite key is padded to six digits, so 4321 appears as 004321.
                        remove = String.format("%s %06d %s %s.", remove, selection.inviteKey, resources.getString(R.string.yesno_from_group), groupPage.myGroup.groupName);
                        String blockTitle = resources.getString(R.string.yesno_confirm_remove_invite);
                        String yesButton = resources.getString(R.string.btn_remove);
                        String noButton = resources.getString(R.string.btn_cancel);
                        new YesNoDialog(
                                blockTitle, null, remove, null,
                                yesButton, null, noButton,
                                deleteInviteAction, null, null, app.mainActivity, null);
                    } else {
                        String delete = resources.getString(app.flagF1 ? R.string.yesno_delete_user : R.string.yesno_delete_member);
                        delete = String.format("%s %s %s %s.", delete, selection.deviceName, resources.getString(R.string.yesno_from_group), groupPage.myGroup.groupName);
                        String blockTitle = resources.getString(app.flagF1 ? R.string.yesno_confirm_delete_user : R.string.yesno_confirm_delete_member);
                        String yesButton = resources.getString(R.string.btn_delete);
                        String noButton = resources.getString(R.string.btn_cancel);
                        new YesNoDialog(
                                blockTitle, null, delete, null,
                                yesButton, null, noButton,
                                deleteMemberAction, null, null, app.mainActivity, null);
                    }
                    editDialog.dismiss();
                }
            });
            // Close frees this dialog's bitmap and, when a save succeeded in this session,
            // refreshes the group page before dismissing.
            alertBuilder.setNeutralButton(closeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    String logTag = String.format("%s.CloseClick: ", "Dialog_EditMember");
                    try {
                        app.logAction(logTag, "action CloseClick", ActionLog.CATEGORY_ACTION);
                        logger.log(logTag);
                        // A bitmap owned by this dialog is recycled on close; the shared blank and
                        // cross bitmaps are left alone. After this memberBitmap must not be drawn
                        // or encoded.
                        if (memberBitmap != null && memberBitmap != app.iconSet.blankBitmap && memberBitmap != app.iconSet.crossBitmap) {
                            memberBitmap.recycle();
                            memberBitmap = null;
                        }
                        if (memberSaved) {
                            groupPage.syncAndRedrawThisGroupPage(true, true, false);
                        }
                        editDialog.dismiss();
                    } catch (Exception ex) {
                        app.logError(logTag, ex, null);
                    }
                }
            });
            // The dialog has to be created and shown before the button, icon and title lookups
            // below, which depend on the shown dialog.
            editDialog.dialog = alertBuilder.create();
            editDialog.show();
            editMemberLayout = view.findViewById(R.id.llEditMember);
            rootView = editMemberLayout;
            editDialog.applyStyle(defaultGroupId.intValue());
            editDialog.titleView.setSingleLine(false);
            editDialog.titleView.setTextSize(16);
            // Save hides the keyboard, validates, applies the fields, records the ids being saved,
            // collapses the top controls and starts SaveMemberTask. Nothing happens after a failed
            // validation except the error text.
            editDialog.positiveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String logTag = String.format("%s.SaveClick: ", "Dialog_EditMember");
                    try {
                        app.logAction(logTag, "action SaveClick", ActionLog.CATEGORY_ACTION);
                        hideKeyboard();
                        if (validateFields()) {
                            applyFieldChanges();
                            savedGroupId = groupId;
                            savedMemberId = tmmId;
                            logger.log(String.format("%s:EditGroupID = %d, EditTMM_ID = %d", logTag, savedGroupId, savedMemberId));
                            // The photo and top controls are hidden so that only the progress,
                            // prompt and result areas stay in view.
                            thumbnailLayout.setVisibility(View.GONE);
                            memberPhoto.setVisibility(View.GONE);
                            memberIcon.setVisibility(View.GONE);
                            saveText.setVisibility(View.GONE);
                            keyboardToggle.setVisibility(View.GONE);
                            topRow.setVisibility(View.GONE);
                            topTable.setVisibility(View.GONE);
                            topTableRow.setVisibility(View.GONE);
                            moreLessRow.setVisibility(View.GONE);
                            // The string argument reaches doInBackground as params, which is not
                            // read.
                            new SaveMemberTask().execute("");
                        }
                    } catch (Exception ex) {
                        app.logError(logTag, ex, null);
                    }
                }
            });
            // The icon and label are the dialog's own title widgets, which setDialogIcon and
            // renderFields change.
            iconImage = editDialog.icon;
            iconLabel = editDialog.titleView;
            errorText = view.findViewById(R.id.txtError);
            errorText.setVisibility(View.GONE);
            okLayout = view.findViewById(R.id.llOK);
            okLayout.setVisibility(View.GONE);
            okText = view.findViewById(R.id.txtOK);
            okText.setVisibility(View.GONE);
            joinInstructionText = (TextView) view.findViewById(R.id.txtOK0);
            joinInstructions1Text = (TextView) view.findViewById(R.id.txtOK1);
            joinInstructions2Text = (TextView) view.findViewById(R.id.txtOK2);
            promptText = (TextView) view.findViewById(R.id.txtPrompt);
            promptText.setVisibility(View.GONE);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
            groupIdText = (TextView) view.findViewById(R.id.txtGroupID);
            idText = (TextView) view.findViewById(R.id.txtID);
            editLayout = (LinearLayout) view.findViewById(R.id.tlEdit);
            editLayout.setVisibility(View.VISIBLE);
            topRow = (LinearLayout) view.findViewById(R.id.llTopRow);
            topRow.setVisibility(View.GONE);
            topTable = (TableLayout) view.findViewById(R.id.tlTopRow);
            topTable.setVisibility(View.VISIBLE);
            topTableRow = (TableRow) view.findViewById(R.id.trTopRow);
            topTableRow.setVisibility(View.VISIBLE);
            clearFlagsText = (TextView) view.findViewById(R.id.txtClearIsFlags);
            // Clears favourite and every row-visibility flag. applyFieldChanges then sets the
            // visibility flag again for info1, email, phone and web when they hold text, so only
            // empty rows collapse.
            clearFlagsText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editedMember.setFavourite(false);
                    favouriteToggle.setChecked(false);
                    editedMember.setInfo1Visible(false);
                    editedMember.setEmailVisible(false);
                    editedMember.setPhoneVisible(false);
                    editedMember.setWebVisible(false);
                    applyFieldChanges();
                }
            }
            );
            // Shown only when the advanced-flags setting is on.
            clearFlagsText.setVisibility(app.settings.showAdvancedFlags ? View.VISIBLE : View.GONE);
            moreText = (TextView) view.findViewById(R.id.txtMore);
            moreText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // More and Less only switch showAllFields; applyFieldChanges then redraws the
                    // rows through renderFields.
                    showAllFields = true;
                    applyFieldChanges();
                }
            }
            );
            lessText = (TextView) view.findViewById(R.id.txtLess);
            lessText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showAllFields = false;
                    applyFieldChanges();
                }
            }
            );
            adminToggle = (ToggleButton) view.findViewById(R.id.tbIsAdmin);
            // These starting visibilities for admin and basic are replaced by renderFields, which
            // shows exactly one of the two.
            adminToggle.setVisibility(View.VISIBLE);
            adminToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyFieldChanges();
                }
            }
            );
            basicToggle = (ToggleButton) view.findViewById(R.id.tbIsBasic);
            basicToggle.setVisibility(View.GONE);
            basicToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyFieldChanges();
                }
            }
            );
            if (app.isTrustedTransport) {
                basicToggle.setText(resources.getString(R.string.editmember_is_driver));
            }
            favouriteToggle = (ToggleButton) view.findViewById(R.id.tbIsFavourite);
            favouriteToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyFieldChanges();
                }
            }
            );
            smsToggle = (ToggleButton) view.findViewById(R.id.tbIsSMS);
            smsToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyFieldChanges();
                }
            }
            );
            androidToggle = (ToggleButton) view.findViewById(R.id.tbIsAndroid);
            androidToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyFieldChanges();
                }
            }
            );
            phoneTypeRow = (LinearLayout) view.findViewById(R.id.trMemberPhoneType);
            invitesLayout = (LinearLayout) view.findViewById(R.id.trMemberInvites);
            phoneLayout = (LinearLayout) view.findViewById(R.id.trMemberPhone);
            emailLayout = (LinearLayout) view.findViewById(R.id.trMemberEmail);
            webLayout = (LinearLayout) view.findViewById(R.id.trMemberWeb);
            tmmIdLayout = (LinearLayout) view.findViewById(R.id.trTMM_ID);
            moreLessRow = (TableRow) view.findViewById(R.id.trMoreLess);
            moreLessRow.setVisibility(View.VISIBLE);
            issueInviteToggle = (ToggleButton) view.findViewById(R.id.tbIssueInvite);
            issueInviteToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyFieldChanges();
                }
            }
            );
            inviteBySmsToggle = (ToggleButton) view.findViewById(R.id.tbInviteBySMS);
            inviteBySmsToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyFieldChanges();
                }
            }
            );
            adminTable = (TableLayout) view.findViewById(R.id.tlAdmin);
            // The admin table is shown only to a group owner editing a record that has a tmmId.
            adminTable.setVisibility((mainState.isOwner && tmmId != null) ? View.VISIBLE : View.GONE);
            thumbnailLayout = (LinearLayout) view.findViewById(R.id.llThumbnail);
            // The thumbnail area is hidden when app.isCancelled is set.
            thumbnailLayout.setVisibility(app.isCancelled ? View.GONE : View.VISIBLE);
            photoLayout = (LinearLayout) view.findViewById(R.id.llPhoto);
            photoLayout.setVisibility(View.VISIBLE);
            deletePhotoText = (TextView) view.findViewById(R.id.txtDeletePhoto);
            deletePhotoText.setVisibility(View.GONE);
            // Asks for confirmation before deletePhotoAction clears the photo.
            deletePhotoText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String blockTitle = resources.getString(R.string.yesno_confirm_delete);
                    String noButton = resources.getString(R.string.btn_cancel);
                    String noText = resources.getString(R.string.yesno_delete_photo);
                    if (app.flagF1) {
                        noText = resources.getString(R.string.yesno_delete_photo_user);
                    }
                    new YesNoDialog(
                            blockTitle, null, noText, null,
                            resources.getString(R.string.btn_delete), null, noButton,
                            deletePhotoAction, null, null, app.mainActivity, null);
                }
            });
            takePhotoText = (TextView) view.findViewById(R.id.txtTakePhoto);
            // Take photo applies the fields first, so typed text is kept in editedMember while the
            // camera is open.
            takePhotoText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyFieldChanges();
                    String logTag = String.format("%s.txtTakePhoto.setOnClickListener.onClick: ", "Dialog_EditMember");
                    try {
                        boolean requestPermission = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // On API 23 and above, missing storage permission shows the grant
                            // prompt instead of opening the camera.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermission = true;
                                String permissionText = resources.getString(R.string.yesno_permission_required_for_photo);
                                new YesNoDialog(
                                        resources.getString(R.string.yesno_permissions), null, permissionText, null,
                                        resources.getString(R.string.btn_grant), null,
                                        resources.getString(R.string.btn_cancel),
                                        grantStorageAction, null, null, app.mainActivity, null);
                            }
                        }
                        if (!requestPermission) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            File photoFile = null;
                            // Create the File where the photo should go.
                            editedMember.captureFileName = app.iconSet.makeImageFileName(editedMember.registrationId, "Member");

                            // Without a file name the camera is not started.
                            if (editedMember.captureFileName == null) {
                                logger.log(logTag + "EditMessageRC.ImageCaptureFileName == null");
                            } else {
                                logger.log(logTag + "EditMessageRC.ImageCaptureFileName == " + editedMember.captureFileName);
                                photoFile = new File(editedMember.captureFileName);
                                // EXTRA_OUTPUT makes the camera write the full image to the file
                                // rather than returning a thumbnail; the request code is 101.
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                takePictureIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                app.mainActivity.startActivityForResult(takePictureIntent, 101);
                            }
                        }
                    } catch (Exception ex) {
                        app.logError(logTag, ex, null);
                    }
                }
            });
            rotateText = (TextView) view.findViewById(R.id.txtRotate);
            rotateText.setVisibility(View.GONE);
            rotateText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String logTag = String.format("%s.txtRotate.onClick: ", "Dialog_EditMember");
                    // Each tap turns the current photo a quarter turn, so four taps return it to
                    // its starting orientation.
                    rotateBitmap(memberBitmap, 90, false);
                }
            });
            cropText = (TextView) view.findViewById(R.id.txtEditImageCrop);
            cropText.setVisibility(View.GONE);
            cropText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String logTag = String.format("%s.txtEditImageCrop.onClick: ", "Dialog_EditMember");
                    // The image reaches the editor through app.iconSet.tempLabel as a base64 JPEG;
                    // the intent extras carry only mode flags and a fixed string.
                    Intent intent = new Intent(context, LevActivityFrag_EditImage.class);
                    app.iconSet.tempLabel = app.iconSet.bitmapToBase64Jpg(memberBitmap);
                    intent.putExtra("EditMode", "crop");
                    intent.putExtra("EditMemberImage", "true");
                    intent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                    logger.log(String.format("%s startActivity LevActivityFrag_EditImage ", logTag));
                    app.mainActivity.startActivity(intent);
                }
            });
            fromGalleryText = (TextView) view.findViewById(R.id.txtFromGallery);
            fromGalleryText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyFieldChanges();
                    String logTag = String.format("%s.txtFromGallery.setOnClickListener.onClick: ", "Dialog_EditMember");
                    try {
                        boolean requestPermission = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Same storage check as take photo, with a gallery-specific message.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermission = true;
                                String permissionText = resources.getString(R.string.yesno_permission_required_for_gallery);
                                new YesNoDialog(
                                        resources.getString(R.string.yesno_permissions), null, permissionText, null,
                                        resources.getString(R.string.btn_grant), null,
                                        resources.getString(R.string.btn_cancel),
                                        grantStorageAction, null, null, app.mainActivity, null);
                            }
                        }
                        if (!requestPermission) {
                            // Picks from the external images collection with request code 151;
                            // processGalleryImage reads the data Uri of the result.
                            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            app.mainActivity.startActivityForResult(intent, 151);
                        }
                    } catch (Exception ex) {
                        app.logError(logTag, ex, null);
                    }
                }
            });
            memberPhoto = (ImageView) view.findViewById(R.id.imgMemberPhoto);
            memberPhoto.setImageDrawable(app.iconSet.defaultRoundedResource(R.drawable.blank32));
            // Tapping the photo has the same effect as the rotate link.
            memberPhoto.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    rotateText.performClick();
                }
            }
            );
            memberIconSelectText = (TextView) view.findViewById(R.id.txtMemberIcoSelect);
            // The icon text forwards to memberIcon, so both open the same icon picker.
            memberIconSelectText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    memberIcon.performClick();
                }
            }
            );
            memberIcon = (ImageView) view.findViewById(R.id.imgMember);
            // Applies the fields first, then opens ThumbnailGridDialog on editedMember with
            // refreshAction as its completion callback.
            memberIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    applyFieldChanges();
                    new ThumbnailGridDialog(editedMember, mainState, refreshAction);
                }
            }
            );
            keyboardToggle = (ToggleButton) view.findViewById(R.id.tbKeyboard);
            // Works as a push button rather than a toggle: it unchecks itself, toggles the soft
            // keyboard when the input method is active, and clears the message areas.
            keyboardToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    keyboardToggle.setChecked(false);
                    InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                    boolean iKeyboardOn = imm.isActive();
                    if (iKeyboardOn) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                }
            }
            );
            keyboardToggle.setChecked(false);
            keyboardToggle.setVisibility(View.VISIBLE);
            searchPhoneText = (TextView) view.findViewById(R.id.txtSearchPhone);
            // The three search links clear messages, apply the fields, then search contacts in
            // mode 0 (phone), 1 (email) or 2 (web), using the label as the query.
            searchPhoneText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                    applyFieldChanges();
                    searchContacts(EditMemberDialog.this, 0, labelEdit.getText().toString());
                }
            }
            );
            searchPhoneText.setVisibility(View.VISIBLE);
            searchEmailText = (TextView) view.findViewById(R.id.txtSearchEmail);
            searchEmailText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                    applyFieldChanges();
                    searchContacts(EditMemberDialog.this, 1, labelEdit.getText().toString());
                }
            }
            );
            searchEmailText.setVisibility(View.VISIBLE);
            searchWebText = (TextView) view.findViewById(R.id.txtSearchWeb);
            searchWebText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                    applyFieldChanges();
                    searchContacts(EditMemberDialog.this, 2, labelEdit.getText().toString());
                }
            }
            );
            searchWebText.setVisibility(View.VISIBLE);
            saveText = (TextView) view.findViewById(R.id.txtSave);
            // The save text goes through positiveButton's click, so the same validation and save
            // path runs.
            saveText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    errorText.setVisibility(View.GONE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                    editDialog.positiveButton.performClick();
                }
            }
            );
            saveText.setVisibility(View.VISIBLE);
            // All rows start hidden; renderFields(true) at the end of this method decides which
            // ones appear.
            nameRow = (LinearLayout) view.findViewById(R.id.trMemberName);
            nameRow.setVisibility(View.GONE);
            info1Row = (LinearLayout) view.findViewById(R.id.trMemberInfo1);
            info1Row.setVisibility(View.GONE);
            info2Row = (LinearLayout) view.findViewById(R.id.trMemberInfo2);
            info2Row.setVisibility(View.GONE);
            info3Row = (LinearLayout) view.findViewById(R.id.trMemberInfo3);
            info3Row.setVisibility(View.GONE);
            info4Row = (LinearLayout) view.findViewById(R.id.trMemberInfo4);
            info4Row.setVisibility(View.GONE);
            labelText = (TextView) view.findViewById(R.id.txtMemberLabel);
            if (app.isTrustedTransport) {
                labelText.setText(String.format("%s - %s", resources.getString(R.string.editmember_label_name), resources.getString(R.string.editmember_label_name_extra)));
            } else {
                labelText.setText(String.format("%s", resources.getString(R.string.editmember_label_name)));
            }
            labelEdit = (EditText) view.findViewById(R.id.editMemberLabel);
            nameEdit = (EditText) view.findViewById(R.id.editMemberName);
            info1Edit = (EditText) view.findViewById(R.id.editMemberInfo1);
            info2Edit = (EditText) view.findViewById(R.id.editMemberInfo2);
            info3Edit = (EditText) view.findViewById(R.id.editMemberInfo3);
            info4Edit = (EditText) view.findViewById(R.id.editMemberInfo4);
            phoneEdit = (EditText) view.findViewById(R.id.editMemberPhone);
            emailEdit = (EditText) view.findViewById(R.id.editMemberEmail);
            webEdit = (EditText) view.findViewById(R.id.editMemberWeb);
            // When app.isConnected is set, info1 is relabelled and given the patient-id label and
            // hint.
            if (app.isConnected) {
                info1Text = (TextView) view.findViewById(R.id.txtMemberInfo1);
                info1Text.setText(resources.getString(R.string.editmember_label_patientid));
                info1Edit.setHint(resources.getString(R.string.editmember_hint_patientid));
            }
            // Keeps the save controls in step with the label as it is typed: visible only while
            // the label has at least one character.
            labelEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    int visibility = View.GONE;
                    if (s.length() > 0) {
                        visibility = View.VISIBLE;
                    }
                    saveText.setVisibility(visibility);
                    editDialog.positiveButton.setVisibility(visibility);
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            }
            );
            // Every edit field shares one focus listener, which applies changes on focus loss.
            labelEdit.setOnFocusChangeListener(focusListener);
            nameEdit.setOnFocusChangeListener(focusListener);
            info1Edit.setOnFocusChangeListener(focusListener);
            info2Edit.setOnFocusChangeListener(focusListener);
            info3Edit.setOnFocusChangeListener(focusListener);
            info4Edit.setOnFocusChangeListener(focusListener);
            phoneEdit.setOnFocusChangeListener(focusListener);
            emailEdit.setOnFocusChangeListener(focusListener);
            webEdit.setOnFocusChangeListener(focusListener);
            // Starting photo state before initFields replaces it with the state from the record's
            // tag.
            memberPhoto.setVisibility(View.GONE);
            rotateText.setVisibility(View.GONE);
            cropText.setVisibility(View.GONE);
            deletePhotoText.setVisibility(View.GONE);
            takePhotoText.setVisibility(View.VISIBLE);
            fromGalleryText.setVisibility(View.VISIBLE);
            instructionsText = (TextView) view.findViewById(R.id.txtEditmemberInstructions);
            instructionsText.setVisibility(View.VISIBLE);
            // Patient mode also gets a fixed icon name and sets the title icon before the fields
            // are filled.
            if (editMode == 4) {
                // A new patient is labelled with the current timestamp
                editedMember.label = logger.formatMillis(logger.nowUtcMillis(), "yyyyMMdd HHmmss");
                editedMember.iconName = "user_silhouette";
                setDialogIcon(editedMember);
            }
            // initFields must come first: it fills the texts and their tags, and
            // renderFields(true) then writes those tags back. In the other order, the null
            // starting tags would leave the fields empty.
            initFields();
            renderFields(true);
        } catch (Exception ex) {
            // Any failure while building the dialog is logged here, and the dialog is left as far
            // as it got.
            app.logException(logTag, ex);
        }
    }

    /**
     * Saves editedMember on a background thread and reports the outcome in the dialog. On success
     * it also offers invites when the server returns a key.
     */
    public class SaveMemberTask extends AsyncTask<String, Void, String> {
        /**
         * Written in doInBackground and read in onPostExecute. It stays null when the server could
         * not be reached or the write returned nothing.
         */
        public DbOperations.DbResult dbResult;
        /**
         * Run from the permission prompt after a save; asks for READ_PHONE_STATE with request code
         * 160.
         */
        public Runnable grantTelephoneAction = new Runnable() {
            @Override
            public void run() {
                String logTag = String.format("%s.RunnableGrantPermissionTelephone: ", "Dialog_EditMember");
                app.logAction(logTag, "action RunnableGrantPermissionTelephone", ActionLog.CATEGORY_ACTION);
                ActivityCompat.requestPermissions(app.mainActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, 160);
            }
        };
        /**
         * The invite actions all use originalMember, which by the time they run holds the saved
         * fields and the new invite key.
         */
        public Runnable inviteByEmailAction = new Runnable() {
            @Override
            public void run() {
                groupPage.inviteMemberByEmail(originalMember);
            }
        };
        public Runnable inviteBySmsAction = new Runnable() {
            @Override
            public void run() {
                String logTag = String.format("%s.Runnable_inviteBySMS.run: ", "Dialog_EditMember");
                logger.log(logTag);
                groupPage.inviteMemberBySms(originalMember, true);
            }
        };
        /**
         * Same as inviteBySmsAction but passes false as the second argument to inviteMemberBySms;
         * it is offered when phone-state permission is already held.
         */
        public Runnable inviteBySmsInAppAction = new Runnable() {
            @Override
            public void run() {
                String logTag = String.format("%s.Runnable_inviteBySMSinApp.run: ", "Dialog_EditMember");
                logger.log(logTag);
                groupPage.inviteMemberBySms(originalMember, false);
            }
        };

        public SaveMemberTask() {  // constructor
        }

        /**
         * Shows a line of status in promptText, making it visible.
         */
        public void showPrompt(String thePrompt) {
            promptText.setVisibility(View.VISIBLE);
            promptText.setText(thePrompt);
        }

        /**
         * Returns null on success or a localized error message. A null dbResult is reported as a
         * database problem, no server access as no network, and an exception as a network problem.
         * A returned result with a non-positive code is not an error here; onPostExecute handles
         * it.
         */
        @Override
        public String doInBackground(String... params) {
            String taskerror = null;
            String logTag = "Dialog_EditMember" + ".DB_SaveMember.doInBackground: ";
            try {
                // A second run while one is in progress returns the save-in-progress message
                // without touching the database.
                if (saveInProgress) {
                    taskerror = resources.getString(R.string.toast_save_in_progress);
                    logger.log(logTag + taskerror);
                } else {
                    saveInProgress = true;
                    if (dbHelper.checkServerAccess(logTag)) {
                        logger.log(logTag);
                        dbResult = dbHelper.insertOrUpdateMemberDetails(editedMember);
                        if (dbResult == null) {
                            logger.log(String.format("%s DB_TMM_InsertOrUpdate_MemberDetails dbRes == null", logTag));
                        } else {
                            logger.log(String.format("%s DB_TMM_InsertOrUpdate_MemberDetails dbRes.ReturnCode=%d, dbRes.ResultText=%s", logTag, dbResult.returnCode, dbResult.resultText));
                        }
                        if (dbResult == null) {
                            taskerror = resources.getString(R.string.toast_problem_database);
                        }
                    } else {
                        taskerror = resources.getString(R.string.toast_no_network);
                        logger.log(logTag + taskerror);
                    }
                }
            } catch (Exception ex) {
                taskerror = resources.getString(R.string.toast_problem_network);
                app.logError(logTag, ex, null);
            } finally {
                // The connection is closed whatever the outcome, including on the early exit when
                // a save is already in progress.
                dbHelper.closeConnection(logTag);
            }
            saveInProgress = false;
            return taskerror;
        }

        /**
         * Hides the form, shows the progress bar and a saving prompt, and stores the Save label as
         * errorText's hint, which onPostExecute uses as the message prefix.
         */
        @Override
        public void onPreExecute() {
            String logTag = "Dialog_EditMember" + ".DB_SaveMember.onPreExecute: ";
            // Nothing is changed in the UI when there is no main activity.
            if (app.mainActivity == null) {
                logger.log(logTag + "myActivityMain == null");
                return;
            }
            try {
                logger.log(logTag);
                adminTable.setVisibility(View.GONE);
                editLayout.setVisibility(View.GONE);
                String message = resources.getString(R.string.toast_saving);
                progressBar.setVisibility(View.VISIBLE);
                showPrompt(message);
                errorText.setHint(resources.getString(R.string.btn_save));
            } catch (Exception ex) {
                app.logError(logTag, ex, null);
            }
        }

        /**
         * Three outcomes: a task error, a server result with return code of 0 or below, or
         * success. Save and Delete are hidden in all three, so after this the dialog can only be
         * closed.
         */
        @Override
        public void onPostExecute(String taskerror) {
            String logTag = "Dialog_EditMember" + ".DB_SaveMember.onPostExecute: ";
            if (app.mainActivity == null) {
                logger.log(logTag + "myActivityMain == null");
                return;
            }
            try {
                logger.log(logTag);
                progressBar.setVisibility(View.GONE);
                promptText.setVisibility(View.GONE);
                adminTable.setVisibility(View.GONE);
                editLayout.setVisibility(View.GONE);
                editDialog.positiveButton.setVisibility(View.GONE);
                editDialog.negativeButton.setVisibility(View.GONE);
                if (taskerror != null) {
                    errorText.setVisibility(View.VISIBLE);
                    okText.setVisibility(View.GONE);
                    okLayout.setVisibility(View.GONE);
                    CharSequence ht = errorText.getHint();
                    String hintText = (ht == null) ? "" : ht.toString();
                    // Example: hint "Save" and error "No network" show as "Save: No network".
                    errorText.setText(hintText + ": " + taskerror);
                    logger.log(String.format("%s taskerror=%s", logTag, taskerror));
                } else {
                    logger.log(String.format("%s dbRes.ReturnCode=%d, dbRes.ResultText=%s", logTag, dbResult.returnCode, dbResult.resultText));
                    // A return code of 0 or below is a server-side failure, shown with the
                    // server's resultText after the same prefix.
                    if (dbResult.returnCode <= 0) {
                        errorText.setVisibility(View.VISIBLE);
                        okText.setVisibility(View.GONE);
                        okLayout.setVisibility(View.GONE);
                        CharSequence ht = errorText.getHint();
                        String hintText = (ht == null) ? "" : ht.toString();
                        errorText.setText(hintText + ": " + dbResult.resultText);
                    } else {
                        errorText.setVisibility(View.GONE);
                        okText.setVisibility(View.VISIBLE);
                        okLayout.setVisibility(View.GONE);
                        CharSequence ht = errorText.getHint();
                        String hintText = (ht == null) ? "" : ht.toString();
                        // Success text is the hint plus the OK label, for example "Save OK".
                        okText.setText(hintText.toString() + " " + resources.getString(R.string.btn_ok));
                        // Only the fields listed here are copied back; the flags, icon name and
                        // other values changed on the clone are not.
                        originalMember.label = editedMember.label;
                        originalMember.name = editedMember.name;
                        originalMember.info1 = editedMember.info1;
                        originalMember.info2 = editedMember.info2;
                        originalMember.info3 = editedMember.info3;
                        originalMember.info4 = editedMember.info4;
                        originalMember.phone = editedMember.phone;
                        originalMember.email = editedMember.email;
                        originalMember.web = editedMember.web;
                        originalMember.iconTag = editedMember.iconTag;
                        originalMember.adminFlag = editedMember.adminFlag;
                        // An invite is recorded only when the result table has both an invite key
                        // and an expiry time above 0.
                        if (dbResult.dataTable != null) {
                            Long expireMillis = dbResult.dataTable.getLongByName("InviteExpiresUTCms");
                            int inviteKey = dbResult.dataTable.getIntByName("invitekey");
                            if (inviteKey > 0) {
                                if (expireMillis > 0L) {
                                    originalMember.inviteKey = (long) inviteKey;
                                    originalMember.inviteExpiresMs = expireMillis;
                                    String prompt = resources.getString(R.string.yesno_invite_key);
                                    // The key is shown padded to six digits, so 4321 appears as "=
                                    // 004321".
                                    prompt = String.format("%s = %06d", prompt, originalMember.inviteKey);
                                    showPrompt(prompt);
                                    joinInstructionText.setText(String.format(resources.getString(R.string.member_install_and_join_instructions), originalMember.label));
                                    joinInstructions1Text.setText(String.format(resources.getString(R.string.member_install_and_join_instructions1), resources.getString(R.string.app_name)));
                                    joinInstructions2Text.setText(String.format(resources.getString(R.string.member_install_and_join_instructions2), inviteKey));
                                    okLayout.setVisibility(View.VISIBLE);
                                    okText.setVisibility(View.GONE);
                                    // An email invite is offered only when the saved record has a
                                    // non-empty email.
                                    if (originalMember.email != null) {
                                        if (originalMember.email.length() > 0) {
                                            String sendByEmail = resources.getString(R.string.yesno_send_invite_by_email);
                                            new YesNoDialog(
                                                    prompt, null, sendByEmail, null,
                                                    resources.getString(R.string.btn_send), null,
                                                    resources.getString(R.string.btn_cancel),
                                                    inviteByEmailAction, null, null, app.mainActivity, null);
                                        }
                                    }
                                    // An SMS invite needs the SMS setting on and a non-empty
                                    // phone. Without phone-state permission on API 23 and above,
                                    // the grant prompt is shown, the edit dialog closes, and the
                                    // SMS offer uses inviteBySmsAction; with permission it uses
                                    // inviteBySmsInAppAction.
                                    if (app.settings.smsEnabled) {
                                        if (originalMember.phone != null) {
                                            if (originalMember.phone.length() > 0) {
                                                boolean requestPermission = false;
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                                                        requestPermission = true;
                                                        String permissionText = resources.getString(R.string.yesno_permission_required_for_telephone);
                                                        new YesNoDialog(
                                                                resources.getString(R.string.yesno_permissions), null, permissionText, null,
                                                                resources.getString(R.string.btn_grant), null,
                                                                resources.getString(R.string.btn_cancel),
                                                                grantTelephoneAction, null, null, app.mainActivity, null);
                                                        editDialog.dismiss();
                                                    }
                                                }
                                                if (!requestPermission) {
                                                    logger.log(logTag + "Invite by SMS: has permission == true");
                                                    String sendBySMS = resources.getString(R.string.yesno_send_invite_by_sms);
                                                    new YesNoDialog(
                                                            prompt, null, sendBySMS, null,
                                                            resources.getString(R.string.btn_send), null,
                                                            resources.getString(R.string.btn_cancel),
                                                            inviteBySmsInAppAction, null, null, app.mainActivity, null);
                                                } else {
                                                    logger.log(logTag + "Invite by SMS: has permission == false");
                                                    String sendBySMS = resources.getString(R.string.yesno_send_invite_by_sms);
                                                    new YesNoDialog(
                                                            prompt, null, sendBySMS, null,
                                                            resources.getString(R.string.btn_send), null,
                                                            resources.getString(R.string.btn_cancel),
                                                            inviteBySmsAction, null, null, app.mainActivity, null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Set only on this success path, so Close refreshes the group page only
                        // after a save the server accepted.
                        memberSaved = true;
                    }
                }
            } catch (Exception ex) {
                // An exception while showing the results puts a problem message in the prompt.
                showPrompt(resources.getString(R.string.toast_problem_results));
                app.logError(logTag, ex, null);
            }
        }
    }
}
