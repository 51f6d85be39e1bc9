/*
 * Builds and runs the dialog for composing a message with optional text, photo and paint layer,
 * then posts it as a story event through GroupPage. The constructor works out which member and
 * which groups the message concerns, then calls showDialog, which inflates the layout, wires every
 * button and fills the views through renderEditFields. Working state lives in view tags:
 * messageText's tag holds the remembered text, and each image view's tag holds a base64 JPEG
 * string, "DELETE" or null. renderEditFields redraws everything from those tags, so edits must
 * reach the tags first. Saving runs validateFields, applyFieldChanges and then saveMessage, which
 * inserts the event and dismisses the dialog.
 */
package app.ui.handlers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.gridlayout.widget.GridLayout;

import com.torrenia.mobility.levmobility.LevActivityFrag_EditImage;
import com.torrenia.mobility.levmobility.LevActivity_Main.MobilityGroup;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.levmobility.Lev_ThisApplication.LocatedDevice;
import com.torrenia.mobility.trustedlocationaid.R;

import java.io.File;

import app.util.ColourApplier;
import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.ui.handlers.LocalDatabase.GroupLinkTable.LocatedGroupLink;
import app.ui.handlers.LocalDatabase.MemberTable.MemberRow;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

/**
 * One instance backs one dialog, and the constructor both prepares and shows it. Its state sits in
 * public fields shared by the anonymous listeners and runnables below, so their order of use
 * matters more than their place in the file.
 */
public class NewMessageDialog
{
    /**
     * Prefix for the per-method METHOD strings passed to the logger and to app.logError.
     */
    private static final String LOG_TAG = "Dialog_NewMessage";

    public Context context;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;
    public DbOperations helper;
    public Resources resources;
    public GroupPage groupPage;
    public MobilityGroup myGroupRef;
    public Long pageGroupId;
    public String postLabel;
    /**
     * Only a default; showDialog replaces it with the btn_cancel string before the neutral button
     * is built.
     */
    public String cancelLabel = "Close";
    /**
     * Set in the constructor from placeRc.clone(). The camera path writes imageCaptureFileName
     * into this record and processCapturedImage reads it back, while placeRc keeps serving the
     * tmmId check in saveMessage.
     */
    public MemberRow messageRc;
    public MemberRow placeRc;
    /**
     * Both ids come from groupLink and stay null when the dialog is opened without a link; they
     * are passed unchanged to the GroupPage insert calls.
     */
    public Long groupId;
    public Long toGroupId;
    /**
     * Filled from placeRc in the constructor; saveMessage copies it into savedTmmId.
     */
    public Long messageTmmId = null;
    /**
     * Also taken from placeRc; renderEditFields enables the negative button only while this is
     * non-null.
     */
    public Long editGroupId = null;
    public LocatedGroupLink groupLink = null;
    /**
     * True only when the constructor received a non-null editTarget. It picks the member-specific
     * insert call in saveMessage and the two-line title in showDialog.
     */
    public boolean hasEditTarget = false;
    /**
     * When no edit target is given, this points at sourceTarget, so editTarget.memberRecord can
     * still be read for the icon and the image margin.
     */
    public LocatedDevice editTarget = null;
    public LocatedDevice sourceTarget;
    public TableLayout editTable;
    public TextView saveText;
    public TextView postMessageText;
    public ImageView contentView;
    public ImageView messagePhotoView;
    public ImageView messagePaintView;
    public EditText messageText;
    public LinearLayout messageImageLayout;
    public LinearLayout editMemberLayout;
    public LinearLayout messagePhotoLayout;
    public LinearLayout groupLinkLayout;
    public TextView titleView;
    public TextView errorText;
    public TextView promptText;
    public TextView takePhotoText;
    public TextView galleryText;
    public TextView deletePhotoText;
    public TextView rotateText;
    public TextView cropText;
    public TextView paintText;
    public ToggleButton keyboardToggle;
    /**
     * Trimmed label of the tutor button last tapped. It is held between the tap and the
     * confirmation, then cleared by saveRunnable after the save.
     */
    public String selectedText = null;
    public ProgressBar progressBar;

    public GridLayout tutorButtonsGrid;
    public TextView tutorMsgA;
    public TextView tutorMsgB;
    public TextView tutorMsgC;
    public TextView tutorMsgD;
    public TextView tutorMsgE;
    public TextView tutorMsgF;
    public TextView tutorMsgG;
    public TextView tutorMsgH;
    public TextView tutorMsgI;
    public TextView tutorMsgJ;
    public TextView tutorMsgK;
    public TextView tutorMsgL;
    public TextView tutorMsgM;
    public TextView tutorMsgN;
    public TextView tutorMsgO;
    
    
    /**
     * Snapshot taken by applyFieldChanges and saveMessage. These copies, not the live views, are
     * what saveMessage passes to GroupPage.
     */
    public String savedMessageText;
    public String savedPhotoTag;
    public String savedPaintTag;
    public Long savedGroupId;
    public Long savedTmmId;
    
    
    /**
     * Created in showDialog and set to null after a successful save. renderEditFields reads its
     * buttons, so it must not run on this instance after that.
     */
    public StyledAlertDialog dialogHolder;
    
    
    /**
     * Shared by all fifteen tutor TextViews. It stores the tapped label and asks for confirmation
     * before any save is attempted.
     */
    public View.OnClickListener tutorClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            TextView ansText = (TextView)v;
            String msg = "";

            // The label text is trimmed here, so surrounding whitespace in the layout strings
            // never reaches saveMessage.
            selectedText = ansText.getText().toString().trim();

            // The wording follows the current image state: with the image row hidden the
            // confirmation reads as a clear, and with it shown as an update. validateFields makes
            // the same choice when it fills in empty text.
            if (messageImageLayout.getVisibility() == View.GONE)
                msg = String.format("Confirm Clear PigeonHole %s, language %s", selectedText, app.prefLanguage);
            else
                msg = String.format("Confirm Update PigeonHole %s, language %s", selectedText, app.prefLanguage);
            
            // Only the yes button gets an action; answering yes runs saveRunnable, and cancelling
            // leaves selectedText set until the next tap replaces it.
            new YesNoDialog
            (
                resources.getString(R.string.btn_save),
                null,
                msg,
                null,
                resources.getString(R.string.btn_save),
                null,
                resources.getString(R.string.btn_cancel),
                saveRunnable,
                null,
                null,
                app.mainActivity,
                null
            );
        }
    };

    /**
     * Yes-action of the tutor confirmation. It saves with the chosen label as updateText, which
     * makes saveMessage pass the language and label through to the insert call.
     */
    public Runnable saveRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            String METHOD = String.format("%s.RunnableSavePigeonHole: ", LOG_TAG);

            app.logAction(METHOD, "action RunnableSavePigeonHole", ActionLog.actionLevel);

            saveMessage(selectedText);

            // Cleared afterwards so a later post-button save, which calls saveMessage(null), is
            // not mistaken for a tutor save.
            selectedText = null;
        }
    };

    /**
     * Run as the grant action of the permission prompts shown by the photo and gallery buttons. It
     * asks for WRITE_EXTERNAL_STORAGE under request code 140, and only the main activity's
     * permission callback sees the outcome.
     */
    public Runnable grantPermissionRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            String METHOD = String.format("%s.RunnableGrantPermissionStorage: ", LOG_TAG);

            app.logAction(METHOD, "action RunnableGrantPermissionStorage", ActionLog.actionLevel);

            ActivityCompat.requestPermissions(app.mainActivity,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    140);
        }
    };
    
    /**
     * Working bitmaps for the photo and the paint layer. Rotate, crop and paint read these fields;
     * the image view tags hold the encoded copies that a save uses.
     */
    public Bitmap photoBitmap = null;
    public Bitmap paintBitmap = null;

    /**
     * Takes the source member, an optional separate edit target and an optional group link. It
     * resolves ids and records, then calls showDialog, so constructing an instance is enough to
     * display the dialog.
     */
    public NewMessageDialog(GroupPage pp,
                     LocatedDevice sourceTarget,
                     LocatedDevice editTarget,
                     LocatedGroupLink groupLink)
    {
        String LOG_TAG = "Dialog_NewMessage.NEW: ";
        
        this.context = AppContextHolder.appContext;
        this.resources = context.getResources();
        this.app = (Lev_ThisApplication)context.getApplicationContext();
        this.logger = app.dateTimeHelper;
        // Registers this instance on the application object before the dialog exists, so it is
        // reachable from there while showDialog runs.
        this.app.newMessageDialog = this;
        
        this.groupPage = pp;
        this.myGroupRef = groupPage.myGroup;
        this.sourceTarget = sourceTarget;
        this.editTarget = editTarget;
        
        // Without a separate edit target, editTarget falls back to sourceTarget and hasEditTarget
        // stays false.
        if (editTarget != null)
        {
            this.hasEditTarget = true;
        }   
        else
        {
            this.editTarget = sourceTarget;
        }
        
        this.groupLink = groupLink;
        
        if (groupLink != null)
        {
            this.groupId = groupLink.groupId;
            this.toGroupId = groupLink.publisherGroupId;
            
            
            // toGroupId becomes whichever side of the link is not this page's group. For example,
            // with publisher 7, subscriber 9 and my group 7, it ends as 9; with my group 9 it
            // stays 7.
            if (toGroupId.equals(myGroupRef.groupId))
            {
                this.toGroupId = groupLink.subscriberGroupId;
            }
       
            logger.log(String.format(app.locale, "%s SubscriberGroupID = %d", LOG_TAG, groupLink.subscriberGroupId));
            logger.log(String.format(app.locale, "%s PublisherGroupID = %d", LOG_TAG, groupLink.publisherGroupId));
            logger.log(String.format(app.locale, "%s MyGroup.GroupID = %d", LOG_TAG, myGroupRef.groupId));
            logger.log(String.format(app.locale, "%s ToGroupID = %d", LOG_TAG, toGroupId));
        }
    
        // Records, ids and page colour are filled only while a main activity exists. Otherwise
        // placeRc, messageRc, editGroupId, messageTmmId and pageGroupId remain null.
        if (app.mainActivity != null)
        {
            app.mainActivity.restartRefreshTimer();
            
            this.placeRc = this.sourceTarget.memberRecord;
            this.messageRc = this.placeRc.clone();
            this.editGroupId = placeRc.groupId;
            this.messageTmmId = placeRc.tmmId;
        
            // pageGroupId carries the colour handed to applyStyle in showDialog: the page's group
            // colour, or the icon set's default hue when there is no page.
            if (this.groupPage != null) this.pageGroupId = this.groupPage.groupColour;
            else this.pageGroupId = (long)app.iconSet.defaultHue;
        }
        
        
        try
        {
            logger.log(String.format(app.locale, "%s %s", LOG_TAG, "version 1.65 last modified 2017-02-21 12:45"));
            
            // The database helper is created before showDialog. An exception from either call is
            // logged and the constructor still returns, leaving the object partly set up.
            this.helper = new DbOperations(this.app.config, this.app);
            this.showDialog();
        }
        catch (Exception ex)
        {
            app.logError(LOG_TAG, ex,null);
        }

    }   
    
    /**
     * Copies the current text and both image tags into the saved fields, then redraws. Callers use
     * it before leaving for the camera or gallery, when the text field loses focus, and on save.
     */
    public final void applyFieldChanges()
    {
        String METHOD = String.format("%s.ApplyFieldChanges: ", LOG_TAG);
        try
        {
            // rememberFields must run before renderEditFields, because renderEditFields resets the
            // text from the tag; in the other order, typed text would be replaced by the previous
            // tag value.
            rememberFields();
            savedMessageText = messageText.getText().toString();
            savedPhotoTag = (String)messagePhotoView.getTag();
            savedPaintTag = (String)messagePaintView.getTag();
            
            renderEditFields(false);
        }
        catch (Exception ex)
        {
            app.logError(METHOD, ex,null);
        }
    }

    /**
     * Handles the camera result. The photo goes to the file named in
     * messageRc.imageCaptureFileName, set when the camera was launched, so a null intent is only
     * logged and processing continues from that file name.
     */
    public void processCapturedImage(final Intent intentData)
    {
        String METHOD = String.format("%s.ProcessCapturedImageFile: ", LOG_TAG);

        String imageFile = messageRc.imageCaptureFileName;

        try
        {
            if (intentData == null)
            {
                logger.log(String.format(app.locale, "%s intentdata == null", METHOD));
            }
            // Tell the media scanner about the new file so that it is immediately available to the user.
            MediaScannerConnection.scanFile(context, new String[]{imageFile}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            logger.log(String.format(app.locale, "%s MediaScannerConnection.scanFile onScanCompleted for %s %s", METHOD, path, uri));
                        }
                    });

            // Decoding does not wait for the media scan; scanFile returns at once and its callback
            // only logs.
            processImageFile(imageFile);
        }

        catch (Exception ex)
        {
            app.logError(METHOD, ex,null);
        }
    }

    /**
     * Handles the gallery result by turning the picked content URI into a file path through the
     * MediaStore DATA column, then decoding it like a camera photo.
     */
    public void processGalleryImage(final Intent intentData)
    {
        String METHOD = String.format("%s.ProcessGalleryImageFile: ", LOG_TAG);
        String imageFile = null;

        try
        {
            if (intentData == null)
            {
                logger.log(String.format(app.locale, "%s intentdata == null", METHOD));
            }
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            // The query asks for the single DATA column of the picked item. A null cursor leaves
            // imageFile null, so processImageFile shows the blank bitmap.
            Cursor c = app.getContentResolver().query(intentData.getData(), filePathColumn, null, null, null);

            if (c != null)
            {
                try
                {
                    // Only the first row is read. With no rows, or no DATA column in the result,
                    // the path stays null.
                    if (c.getCount() >= 1)
                    {
                        int colindex;

                        c.moveToFirst();

                        colindex = c.getColumnIndex(filePathColumn[0]);
                        if (colindex >= 0) imageFile = c.getString(colindex);
                    }
                }
                catch (Exception exc)
                {
                    app.logError(METHOD, exc,null);
                }
                finally
                {
                    // The cursor is closed in finally, so it is released even when reading the row
                    // throws.
                    c.close();
                }
            }
            processImageFile(imageFile);
        }
        catch (Exception ex)
        {
            app.logError(METHOD, ex,null);
        }
    }

    /**
     * Decodes an image file into photoBitmap, encodes it as a base64 JPEG for the photo view's
     * tag, and redraws. A null path, a failed decode or a decode exception each end with the blank
     * bitmap shown and no tag string.
     */
    public void processImageFile(String imageFile)
    {
        String METHOD = String.format("%s.ProcessImageFile: ", LOG_TAG);
        
        Bitmap bm = null;
        Bitmap imgMessagePhotoDbBitmap = null;
        String imgMessagePhotoDbString = null;
        
        try
        {
            // Cleared first so a decode that fails partway does not leave the previous photo as
            // the working bitmap.
            photoBitmap = null;
            if (imageFile == null)
            {
                logger.log(String.format(app.locale, "%s image filename == null", METHOD));
                bm = app.iconSet.blankBitmap;
                photoBitmap = bm;
            }
            else
            {
                try
                {
                    logger.log(String.format(app.locale, "%s getting image from %s", METHOD, imageFile));
                    // Decode size depends on connectivity: up to 1352 by 1352 when
                    // app.isConnected, otherwise 372 by 372, so offline saves carry a smaller JPEG
                    // string.
                    if (app.isConnected)
                        photoBitmap = app.iconSet.decodeSampledBitmapFromFile
                            (imageFile, 1352, 1352, true);
                    else
                        photoBitmap = app.iconSet.decodeSampledBitmapFromFile
                            (imageFile, 372, 372, true);
                            
                    imgMessagePhotoDbBitmap = photoBitmap;
                    if (imgMessagePhotoDbBitmap != null)
                    {
                        logger.log(String.format(app.locale, "%s imgMessagePhotoDBBitmap bm.getWidth()=%d, bm.getHeight()=%d, bm.getDensity()=%d", METHOD,
                            imgMessagePhotoDbBitmap.getWidth(),
                            imgMessagePhotoDbBitmap.getHeight(),
                            imgMessagePhotoDbBitmap.getDensity()));
                                    
                        // This string becomes the photo tag and is what a save sends, so its size
                        // is set by the sampled bitmap above, not by the source file.
                        imgMessagePhotoDbString = app.iconSet.bitmapToBase64Jpg(imgMessagePhotoDbBitmap);
                        bm = imgMessagePhotoDbBitmap;
                    }
                }
                catch (Exception e)
                {
                    app.logError(METHOD, e,null);
                    // On a decode exception the tag string stays null, so renderEditFields hides
                    // the image row and the blank bitmap becomes the working photo.
                    bm = app.iconSet.blankBitmap;
                }
            }
            // Tracing the cases: with a decoded bitmap, bm and photoBitmap are that bitmap; with a
            // null path or an exception, both are the blank bitmap; when the decoder returns null,
            // photoBitmap ends null.
            photoBitmap = bm;
            
            
            // The null-decode case still shows the blank bitmap, while photoBitmap stays null.
            if (bm == null) bm = app.iconSet.blankBitmap;
            this.messagePhotoView.setTag(imgMessagePhotoDbString);
            this.messagePhotoView.setImageBitmap(bm);
            this.messagePhotoView.invalidate();
            
            // renderEditFields redecodes the tag at 186 by 186, so the view ends up showing that
            // small copy rather than the bitmap set just above.
            renderEditFields(false);
        }
        catch (Exception ex)
        {
            app.logError(METHOD, ex,null);
        }
        finally
        {
            // The error line is hidden in finally, so any "enter a message or photo" error
            // disappears once an image has been processed, even after a failure.
            this.errorText.setVisibility(View.GONE);
        }
    }
    
    
    /**
     * Stores the typed text in messageText's own tag. renderEditFields restores the text from that
     * tag, so this is the only way typed text survives a redraw.
     */
    public final void rememberFields()
    {
        String METHOD = String.format("%s.RememberFields: ", LOG_TAG);
        try
        {
            messageText.setTag(messageText.getText().toString());
        }
        catch (Exception ex)
        {
            app.logError(METHOD, ex, null);
        }
    }
    
    /**
     * Called with null from the post button and with a tutor label from saveRunnable. After
     * validation it snapshots the fields, inserts a story event only when the page's own device
     * matches the source member, refreshes the page and dismisses.
     */
    public void saveMessage(String updateText)
    {
        String METHOD = String.format("%s.SaveClick: ", LOG_TAG);

        try
        {
            // Only the post-button path is logged here, because the tutor path has already logged
            // its action in saveRunnable.
            if (updateText == null)
                app.logAction(METHOD, "action SaveClick", ActionLog.actionLevel);

            // On a validation failure nothing else happens: the dialog stays open with the error
            // line shown.
            if (validateFields(updateText))
            {
                // applyFieldChanges must run before the ids are copied, because savedMessageText
                // and the tags are what the insert calls below receive.
                applyFieldChanges();
                savedGroupId = editGroupId;
                savedTmmId = messageTmmId;

                logger.log(String.format(app.locale, "%s:EditGroupID = %d, EditTMM_ID = %d", METHOD, savedGroupId, savedTmmId));
                // The photo controls and the image row are hidden before the insert; the dialog is
                // dismissed later in this method whichever branch runs.
                this.messagePhotoLayout.setVisibility(View.GONE);
                this.messageImageLayout.setVisibility(View.GONE);

                // Each null check in this chain only logs. When one fires, no event is inserted
                // and the page is not redrawn, yet the dialog is still dismissed below.
                if (groupPage.groupController == null)
                {
                    logger.log(METHOD + "MyGroupPage.myMemberIconsGrid == null");
                }
                else if (groupPage.groupController.deviceInfo == null)
                {
                    logger.log(METHOD + "MyGroupPage.myMemberIconsGrid.MyDevice == null");
                }
                else if (groupPage.groupController.deviceInfo.memberRecord == null)
                {
                    logger.log(METHOD + "MyGroupPage.myMemberIconsGrid.MyDevice.rc == null");
                }
                else if (groupPage.groupController.deviceInfo.memberRecord.tmmId == null)
                {
                    logger.log(METHOD + "MyGroupPage.myMemberIconsGrid.MyDevice.rc.TMM_ID == null");
                }
                else if (placeRc == null)
                {
                    logger.log(METHOD + "MyPlaceRC == null");
                }
                else if (placeRc.tmmId == null)
                {
                    logger.log(METHOD + "MyPlaceRC.TMM_ID == null");
                }
                else
                {
                    logger.log(String.format(app.locale, "%s MyDevice.rc.TMM_ID=%d, MyPlaceRC.TMM_ID=%d",
                            METHOD,
                            groupPage.groupController.deviceInfo.memberRecord.tmmId,
                            placeRc.tmmId));

                    // The event is inserted only when the page's own device member and the source
                    // member share a tmmId. With different ids the mismatch is logged, nothing is
                    // posted, and the page is still redrawn.
                    if (groupPage.groupController.deviceInfo.memberRecord.tmmId.longValue() != placeRc.tmmId.longValue())
                    {
                        logger.log(METHOD + "MyGroupPage.myMemberIconsGrid.MyDevice.rc.TMM_ID.longValue() != MyPlaceRC.TMM_ID.longValue()");
                    }
                    else if (updateText != null)
                    {
                        if (hasEditTarget)
                        {
                            groupPage.insertObjectMemberInfoMessageStoryEvent
                            (
                                editTarget.memberRecord.rowId,
                                editTarget.deviceId, 
                                savedMessageText,
                                savedPhotoTag,
                                savedPaintTag,
                                app.prefLanguage,
                                updateText,
                                groupId,
                                toGroupId);
                        }
                        else
                        {
                            groupPage.insertMessageStoryEvent
                            (
                                savedMessageText,
                                savedPhotoTag,
                                savedPaintTag,
                                app.prefLanguage,
                                updateText,
                                groupId,
                                toGroupId);
                        }
                    }
                    else
                    {
                        if (hasEditTarget)
                        {
                            groupPage.insertObjectMemberInfoMessageStoryEvent
                            (
                                editTarget.memberRecord.rowId,
                                editTarget.deviceId,
                                savedMessageText,
                                savedPhotoTag,
                                savedPaintTag,
                                null,
                                null,
                                groupId,
                                toGroupId);
                        }
                        else
                        {
                            groupPage.insertMessageStoryEvent
                            (
                                savedMessageText,
                                savedPhotoTag,
                                savedPaintTag,
                                null,
                                null,
                                groupId,
                                toGroupId);
                        }
                    }
                    // Runs after any insert branch, and also after the mismatch branch.
                    groupPage.syncAndRedrawThisGroupPage(true, true, true);
                }
                // Dismissed and dropped on every valid save, including those where a null check
                // stopped the insert.
                this.dialogHolder.dismiss();
                this.dialogHolder = null;

                logger.log(METHOD + "calling Runtime.getRuntime().gc()");
                Runtime.getRuntime().gc();
            }
        }
        catch (Exception ex)
        {
            app.logError(METHOD, ex,null);
        }
    }


    /**
     * Rotates one working bitmap by rotationDegrees and routes the result through setMessageImage,
     * which replaces the field, the view and the tag for the photo or paint layer.
     */
    public void rotateBitmap(Bitmap bm, int rotationDegrees, boolean isPaint)
    {
        String METHOD = String.format("%s.bitmapRotate: ", LOG_TAG);
        
        try
        {
            // With a null or recycled bitmap nothing is rotated, but setMessageImage still
            // receives the unchanged argument.
            if (bm != null && !bm.isRecycled())
            {
                android.graphics.Matrix matrix = new android.graphics.Matrix();
                matrix.postRotate(rotationDegrees);
                // createBitmap with the matrix builds a new bitmap; the rotated width and height
                // swap for 90 degrees, so a 372 by 280 photo becomes 280 by 372.
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            }
            setMessageImage(bm, isPaint);
        }
        catch (Exception ex)
        {
            app.logError(METHOD, ex,null);
        }
    }

    /**
     * Rebuilds the dialog's contents from the view tags: text from messageText's tag, images from
     * the photo and paint tags at 186 by 186. It then shows and enables the post controls.
     */
    public final void renderEditFields(boolean initializeImages)
    {
        String METHOD = String.format("%s.renderEditFields: ", LOG_TAG);

        // Only the first render, from showDialog, defaults a null lastUpdateMs and versionNo on
        // messageRc to zero.
        if (initializeImages)
        {
            if (messageRc.lastUpdateMs == null) messageRc.lastUpdateMs = 0L;
            String rcIcon = app.iconSet.alphanumIconName(messageRc.title);
            if (messageRc.versionNo == null) messageRc.versionNo = 0L;
        }

        messageText.setText((String)messageText.getTag());
        
        String photoStringData = (String)messagePhotoView.getTag();
        String paintStringData = (String)messagePaintView.getTag();

        // A missing photo string falls back to the blank bitmap, while a missing paint string
        // falls back to null, which leaves the paint view empty.
        messagePhotoView.setImageBitmap(app.iconSet.bitmapFromString(photoStringData, 186, 186, app.iconSet.blankBitmap));
        messagePaintView.setImageBitmap(app.iconSet.bitmapFromString(paintStringData, 186, 186, null));

        // The image row is shown only when the photo tag holds image data: a null tag or the
        // "DELETE" marker hides it. validateFields relies on this visibility to tell whether the
        // message has an image.
        if (photoStringData == null || photoStringData.equals("DELETE"))
        {
            messageImageLayout.setVisibility(View.GONE);
        }
        else
        {
            messageImageLayout.setVisibility(View.VISIBLE);
        }
        
        this.editTable.setEnabled(true);
        this.messageText.setEnabled(true);

        if (ColourApplier.textLength(this.messageText) == 0 &&
            this.messageImageLayout.getVisibility() == View.VISIBLE)
        {
        }

        this.dialogHolder.positiveButton.setVisibility(View.VISIBLE);
        this.postMessageText.setVisibility(View.VISIBLE);

        this.dialogHolder.positiveButton.setEnabled(true);
        // The negative button is enabled only when editGroupId is non-null.
        this.dialogHolder.negativeButton.setEnabled(this.editGroupId == null ? false : true);

    }
    

    /**
     * Inflates dialog_new_message, builds the AlertDialog, shows it, then looks up and wires every
     * view. It ends with initFields and the first renderEditFields, so the text and images start
     * from empty tags.
     */
    public final void showDialog()
    {
        String METHOD = String.format("%s.showDialog: ", LOG_TAG);

        try
        {
            this.context = AppContextHolder.appContext;
            this.resources = context.getResources();

            ContextCompat.getColor(this.context, R.color.green1);
            
            this.postLabel = resources.getString(R.string.btn_post);
            this.cancelLabel = resources.getString(R.string.btn_cancel);

            RoundedBitmapDrawable galleryIcon = null;

            galleryIcon = this.app.iconSet.iconFromData(editTarget);

            // With a separate edit target the title shows that member's title on one line and the
            // info string on the next; otherwise it shows the plain message title.
            String messageTitle = hasEditTarget
                    ? String.format(app.locale, "%s\n%s", editTarget.memberRecord.title, resources.getString(R.string.message_title_info))
                    : resources.getString(R.string.message_title);

            StyledAlertDialog d = new StyledAlertDialog(this.app.mainActivity, R.layout.dialog_new_message);
            dialogHolder = d;

            View dialogContent = dialogHolder.contentView;
            AlertDialog.Builder updateDialog = dialogHolder.builder;

            updateDialog.setTitle(messageTitle);
            updateDialog.setIcon(galleryIcon);
            updateDialog.setView(dialogContent);

            // The builder gets no positive listener; the real one is attached to
            // dialogHolder.positiveButton after show, so posting goes through saveMessage, which
            // dismisses only after validation passes.
            updateDialog.setPositiveButton(postLabel, null);
            updateDialog.setNegativeButton(null, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialogHolder.dismiss();
                        }
                    });
            // The neutral button, labelled with cancelLabel, is the close action.
            updateDialog.setNeutralButton(cancelLabel,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            String METHOD = String.format("%s.CloseClick: ", LOG_TAG);

                            try
                            {
                                app.logAction(METHOD, "action CloseClick", ActionLog.actionLevel);
                                logger.log(METHOD);

                                // Closing recycles both working bitmaps (never the shared blank
                                // bitmap) and nulls them, so rotate, crop and paint have nothing
                                // to work on afterwards.
                                if (photoBitmap != null)
                                {
                                    if (photoBitmap != app.iconSet.blankBitmap) photoBitmap.recycle();
                                    photoBitmap = null;
                                }
                                if (paintBitmap != null)
                                {
                                    paintBitmap.recycle();
                                    paintBitmap = null;
                                }

                                dialogHolder.dismiss();
                            }
                            catch (Exception ex)
                            {
                                app.logError(METHOD, ex,null);
                            }
                        }
                    });

            // The dialog must be created and shown before the buttons, title and icon are styled
            // and the views below are looked up.
            this.dialogHolder.dialog = updateDialog.create();

            this.dialogHolder.show();

            this.editMemberLayout = (LinearLayout) dialogContent.findViewById(R.id.llEditMember);

            this.dialogHolder.applyStyle(this.pageGroupId.intValue());

            // Every post path ends here: the post text taps this button through performClick, and
            // the handler calls saveMessage with no tutor label.
            this.dialogHolder.positiveButton.setOnClickListener(new View.OnClickListener()
                 {
                     public void onClick(View v)
                     {
                         saveMessage(null);
                     }
                 });
                 
            dialogHolder.titleView.setGravity(galleryIcon == null ? Gravity.CENTER : Gravity.CENTER_VERTICAL|Gravity.LEFT);
            dialogHolder.dialog.setIcon(galleryIcon);
            
            this.contentView = dialogHolder.icon;
            this.titleView = dialogHolder.titleView;
            this.titleView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            // The icon margin in dp is 6 when the edit target has no paint string and 1 when it
            // has one; it is scaled by display density, so at density 2.0 the padding is 12 or 2
            // pixels.
            int imageMargin = editTarget.memberRecord.paintString == null ? 6 : 1;
            int px = (int) (imageMargin * app.displayMetrics.density);
            contentView.setPadding(px, px, px, px);

            this.dialogHolder.setIcon(galleryIcon, imageMargin);
        
            app.setRightDrawable(this.dialogHolder.positiveButton, app.iconSet.confirmIcon);
            app.setLeftDrawable(this.dialogHolder.neutralButton, app.iconSet.cancelIcon);

            this.errorText = (TextView)dialogContent.findViewById(R.id.txtError); 
            this.errorText.setVisibility(View.GONE);
 
            this.promptText = (TextView)dialogContent.findViewById(R.id.txtPrompt);  
            this.promptText.setVisibility(View.GONE);
            this.progressBar = (ProgressBar)dialogContent.findViewById(R.id.progressBar);
            this.progressBar.setVisibility(View.GONE);



            this.groupLinkLayout = (LinearLayout)dialogContent.findViewById(R.id.llGroupLinkInclude);
            // The link area is cleared before any rendering, so reopening never stacks an old link
            // view under the new one; it is filled and shown only when a group link was given.
            this.groupLinkLayout.removeAllViews();
            if (groupLink != null)
            {
                this.groupLinkLayout.setVisibility(View.VISIBLE);
                groupPage.renderGroupLink(groupLinkLayout, groupLink, null, false);
            }
            else
            {
                this.groupLinkLayout.setVisibility(View.GONE);
            }

            this.editTable = (TableLayout)dialogContent.findViewById(R.id.tlEdit);

            this.saveText = (TextView)dialogContent.findViewById(R.id.txtSave);
            // The save text is hidden a few lines below, and like the post text it just taps the
            // positive button.
            this.saveText.setOnClickListener
            (
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        String METHOD = String.format("%s.txtSave.onClick: ", LOG_TAG);
                        dialogHolder.positiveButton.performClick();
                    }
                }
            );

            this.postMessageText = (TextView)dialogContent.findViewById(R.id.txtPostMessage);
            this.postMessageText.setVisibility(View.VISIBLE);
            this.postMessageText.setOnClickListener
            (
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        String METHOD = String.format("%s.txtPostMessage.onClick: ", LOG_TAG);
                        dialogHolder.positiveButton.performClick();
                    }
                }
            );

            this.saveText.setVisibility(View.GONE);
            this.postMessageText.setVisibility(View.VISIBLE);

            this.tutorButtonsGrid = (GridLayout)dialogContent.findViewById(R.id.gridTutorSaveButtons);
            // The tutor button grid shows only when tutorial mode is on, so tutor saves with an
            // updateText happen only then.
            this.tutorButtonsGrid.setVisibility(app.tutorSettings.tutorEnabled ? View.VISIBLE : View.GONE);

            this.tutorMsgA = (TextView)dialogContent.findViewById(R.id.txtTutorMsgA);
            this.tutorMsgB = (TextView)dialogContent.findViewById(R.id.txtTutorMsgB);
            this.tutorMsgC = (TextView)dialogContent.findViewById(R.id.txtTutorMsgC);
            this.tutorMsgD = (TextView)dialogContent.findViewById(R.id.txtTutorMsgD);
            this.tutorMsgE = (TextView)dialogContent.findViewById(R.id.txtTutorMsgE);
            this.tutorMsgF = (TextView)dialogContent.findViewById(R.id.txtTutorMsgF);
            this.tutorMsgG = (TextView)dialogContent.findViewById(R.id.txtTutorMsgG);
            this.tutorMsgH = (TextView)dialogContent.findViewById(R.id.txtTutorMsgH);
            this.tutorMsgI = (TextView)dialogContent.findViewById(R.id.txtTutorMsgI);
            this.tutorMsgJ = (TextView)dialogContent.findViewById(R.id.txtTutorMsgJ);
            this.tutorMsgK = (TextView)dialogContent.findViewById(R.id.txtTutorMsgK);
            this.tutorMsgL = (TextView)dialogContent.findViewById(R.id.txtTutorMsgL);
            this.tutorMsgM = (TextView)dialogContent.findViewById(R.id.txtTutorMsgM);
            this.tutorMsgN = (TextView)dialogContent.findViewById(R.id.txtTutorMsgN);
            this.tutorMsgO = (TextView)dialogContent.findViewById(R.id.txtTutorMsgO);

            // All fifteen buttons share one listener, which reads the label from the tapped view
            // itself.
            this.tutorMsgA.setOnClickListener(tutorClickListener);
            this.tutorMsgB.setOnClickListener(tutorClickListener);
            this.tutorMsgC.setOnClickListener(tutorClickListener);
            this.tutorMsgD.setOnClickListener(tutorClickListener);
            this.tutorMsgE.setOnClickListener(tutorClickListener);
            this.tutorMsgF.setOnClickListener(tutorClickListener);
            this.tutorMsgG.setOnClickListener(tutorClickListener);
            this.tutorMsgH.setOnClickListener(tutorClickListener);
            this.tutorMsgI.setOnClickListener(tutorClickListener);
            this.tutorMsgJ.setOnClickListener(tutorClickListener);
            this.tutorMsgK.setOnClickListener(tutorClickListener);
            this.tutorMsgL.setOnClickListener(tutorClickListener);
            this.tutorMsgM.setOnClickListener(tutorClickListener);
            this.tutorMsgN.setOnClickListener(tutorClickListener);
            this.tutorMsgO.setOnClickListener(tutorClickListener);

            this.messagePhotoLayout = (LinearLayout)dialogContent.findViewById(R.id.llMessagePhoto);
            // The whole photo section is hidden while app.isCancelled is set.
            this.messagePhotoLayout.setVisibility(app.isCancelled? View.GONE : View.VISIBLE);

            this.deletePhotoText = (TextView)dialogContent.findViewById(R.id.txtDeletePhoto);
            this.deletePhotoText.setOnClickListener
            (
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        deletePhotoRunnable.run();
                    }
                }
            );
            
            this.takePhotoText = (TextView)dialogContent.findViewById(R.id.txtTakePhoto);
            this.takePhotoText.setOnClickListener
            (
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        String METHOD = String.format("%s.txtTakePhoto.setOnClickListener.onClick: ", LOG_TAG);

                        // Saves the typed text into the tags first, because the camera activity
                        // leaves this dialog and its result redraws from the tags.
                        applyFieldChanges();

                        boolean showCamera = true;

                        try
                        {
                            // The storage permission is checked only from API 23 on. Without it
                            // the user is offered a prompt whose grant action is
                            // grantPermissionRunnable, and the camera is not opened on this tap.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                                {
                                    String msg = resources.getString(R.string.yesno_permission_required_for_photo);

                                    YesNoDialog updatedialog =  new YesNoDialog
                                    (
                                        resources.getString(R.string.yesno_permissions),
                                        null,
                                        msg,
                                        null,
                                        resources.getString(R.string.btn_grant),
                                        null,
                                        resources.getString(R.string.btn_cancel),
                                        grantPermissionRunnable,
                                        null,
                                        null,
                                        app.mainActivity,
                                        null
                                    );
        
                                    showCamera = false;
                                }
                            }

                            if (showCamera)
                            {
                                final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                                // A fresh file name is made for each capture from the message
                                // record's row id. If none can be made, the camera is not started.
                                messageRc.imageCaptureFileName = app.iconSet.makeImageFileName(messageRc.rowId, "Message");
                                if (messageRc.imageCaptureFileName == null)
                                {
                                    logger.log(METHOD + "EditMessageRC.ImageCaptureFileName == null");
                                }
                                else
                                {
                                    logger.log(METHOD + "EditMessageRC.ImageCaptureFileName == " + messageRc.imageCaptureFileName);

                                    // EXTRA_OUTPUT makes the camera write the full image to this
                                    // file, which processCapturedImage later reads by name.
                                    captureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(messageRc.imageCaptureFileName)));
                                    captureIntent.putExtra(android.provider.MediaStore.EXTRA_SCREEN_ORIENTATION, android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    // The result comes back to the main activity under request
                                    // code 104.
                                    app.mainActivity.startActivityForResult(captureIntent, 104);
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            app.logError(METHOD, ex,null);
                        }
                    }
                }
            );

            this.rotateText = (TextView)dialogContent.findViewById(R.id.txtRotate);
            this.rotateText.setOnClickListener
            (
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        String METHOD = String.format("%s.txtRotate.onClick: ", LOG_TAG);
                        
                        // The photo and the paint layer are each rotated 90 degrees, so the paint
                        // stays aligned with the photo.
                        rotateBitmap(photoBitmap, 90, false);
                        rotateBitmap(paintBitmap, 90, true);
                    }
                }
            );
            
            this.cropText = (TextView)dialogContent.findViewById(R.id.txtEditImageCrop);
            this.cropText.setOnClickListener
            (
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        String METHOD = String.format("%s.txtEditImageCrop.onClick: ", LOG_TAG);

                        Intent cropIntent;

                        cropIntent = new Intent(context, LevActivityFrag_EditImage.class);
                        // Both layers travel to the editor as base64 JPEG strings in these two
                        // shared iconSet fields; the ImageString64 and PaintString64 extras carry
                        // fixed text, not image data.
                        app.iconSet.tempLabel = app.iconSet.bitmapToBase64Jpg(photoBitmap);
                        app.iconSet.tempTag = app.iconSet.bitmapToBase64Jpg(paintBitmap);
                        // The editor gets the same payload in crop and paint modes; only the
                        // EditMode extra differs.
                        cropIntent.putExtra("EditMode", "crop");
                        cropIntent.putExtra("EditMessageImage", "true");
                        cropIntent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                        cropIntent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                        logger.log(String.format(app.locale, "%s startActivity LevActivityFrag_EditImage ", METHOD));
                        app.mainActivity.startActivity(cropIntent);
                    }
                }
            );
            this.paintText = (TextView)dialogContent.findViewById(R.id.txtEditImagePaint);
            this.paintText.setOnClickListener
            (
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        String METHOD = String.format("%s.txtEditImagePaint.onClick: ", LOG_TAG);

                        Intent paintIntent;

                        paintIntent = new Intent(context, LevActivityFrag_EditImage.class);
                        app.iconSet.tempLabel = app.iconSet.bitmapToBase64Jpg(photoBitmap);
                        app.iconSet.tempTag = app.iconSet.bitmapToBase64Jpg(paintBitmap);
                        paintIntent.putExtra("EditMode", "paint");
                        paintIntent.putExtra("EditMessageImage", "true");
                        paintIntent.putExtra("ImageString64", "Use LTA.IH.ImageString64");
                        paintIntent.putExtra("PaintString64", "Use LTA.IH.PaintString64");
                        logger.log(String.format(app.locale, "%s startActivity LevActivityFrag_EditImage ", METHOD));
                        app.mainActivity.startActivity(paintIntent);
                    }
                }
            );

            this.galleryText = (TextView)dialogContent.findViewById(R.id.txtFromGallery);
            
            this.galleryText.setOnClickListener
            (
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // As with the camera, the typed text is saved into the tags before the
                        // gallery opens.
                        applyFieldChanges();

                        boolean showGallery = true;
                        try
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                                {
                                    String msg = resources.getString(R.string.yesno_permission_required_for_gallery);

                                    YesNoDialog updatedialog = new YesNoDialog
                                    (
                                        resources.getString(R.string.yesno_permissions),
                                        null,
                                        msg,
                                        null,
                                        resources.getString(R.string.btn_grant),
                                        null,
                                        resources.getString(R.string.btn_cancel),
                                        grantPermissionRunnable,
                                        null,
                                        null,
                                        app.mainActivity,
                                        null
                                    );

                                    showGallery = false;
                                }
                            }

                            if (showGallery)
                            {
                                final Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                // The gallery is launched only when some activity can handle
                                // ACTION_PICK on external images; otherwise the tap does nothing.
                                if (galleryIntent.resolveActivity(app.mainActivity.getPackageManager()) != null)
                                {
                                    // The result comes back to the main activity under request
                                    // code 154.
                                    app.mainActivity.startActivityForResult(galleryIntent, 154);
                                    logger.log(String.format(app.locale, "%s galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)", METHOD));
                                }
                            }
                        }                
                        catch (Exception ex)
                        {
                            app.logError(METHOD, ex,null);
                        }
                    }
                }
            );
            
            messageImageLayout = (LinearLayout)dialogContent.findViewById(R.id.llMessageImage); 
            this.messagePaintView = (ImageView) dialogContent.findViewById(R.id.imgMessagePaint);
            this.messagePhotoView = (ImageView) dialogContent.findViewById(R.id.imgMessagePhoto);
            this.messagePhotoView.setOnClickListener
            (
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Tapping the photo preview acts like the rotate button.
                        rotateText.performClick();
                    }
                }
            );

            this.messageText = (EditText)dialogContent.findViewById(R.id.editMessageText);
            
            // Losing focus on the text field runs applyFieldChanges, so typed text reaches its tag
            // without a save.
            this.messageText.setOnFocusChangeListener(focusListener);

            View.OnClickListener vocl = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                }
            };

            this.messageText.setOnClickListener(vocl);

            this.keyboardToggle = (ToggleButton)dialogContent.findViewById(R.id.tbKeyboard);
            this.keyboardToggle.setOnClickListener(new View.OnClickListener()
                 {
                     public void onClick(View v)
                     {
                         // The toggle is reset to unchecked on every tap, so it acts as a plain
                         // button that toggles the soft keyboard.
                         keyboardToggle.setChecked(false);

                         InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);

                         // The keyboard is toggled only when the input method manager reports
                         // itself active.
                         if (imm.isActive()) imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
                         
                         errorText.setVisibility(View.GONE);
                         errorText.setVisibility(View.GONE);
                     }
                 });
            keyboardToggle.setVisibility(View.VISIBLE);
            keyboardToggle.setChecked(false);

            // The image row starts hidden; renderEditFields shows it once the photo tag holds
            // image data.
            messageImageLayout.setVisibility(View.GONE);

            // initFields empties the text and its tag before the first render, so the dialog opens
            // with empty text and with no photo or paint tag.
            this.initFields();

            renderEditFields(true);

        } // try
        catch (Exception ex)
        {
            app.logError(METHOD, ex,null);
        }
    }

    /**
     * Marks both layers for deletion by setting their tags to "DELETE" and blanking the views.
     * renderEditFields treats that photo tag like a missing photo and keeps the image row hidden.
     */
    public Runnable deletePhotoRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            String METHOD = String.format("%s.RunnableMessagePhotoDelete.run: ", LOG_TAG);

            messagePhotoView.setTag("DELETE");
            messagePaintView.setTag("DELETE");
            messagePhotoView.setImageBitmap(app.iconSet.blankBitmap);
            messagePaintView.setImageBitmap(null);

            messageImageLayout.setVisibility(View.GONE);
            
            // The redraw reads the new tags, so the blank images and the hidden row persist until
            // a new photo is set.
            renderEditFields(false);
        }       
    };

    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener()
    {
        public void onFocusChange(View view, boolean hasFocus)
        {
            // The view's resource entry name is used only to label the log line.
            String focusName = context.getResources().getResourceEntryName(view.getId());
            String METHOD = String.format("%s.%s.onFocusChange: ", LOG_TAG, focusName);

            if (!hasFocus)
            {
                logger.log(METHOD + "Lost focus");
                applyFieldChanges();
            }
        }
    };
    
    /**
     * Clears the message text and stores the empty string in its tag, so renderEditFields starts
     * from empty text.
     */
    private void initFields()
    {
        String METHOD = String.format("%s.InitFields: ", LOG_TAG);
        
        try
        {
            messageText.setText("");
            rememberFields();
        }
        catch (Exception ex)
        {
            app.logError(METHOD, ex, null);
        }
    }
        
    /**
     * Checks that the message has text or an image before saving. For tutor saves it supplies
     * default text instead of failing. It returns false, and shows the error line, only when both
     * are missing on a plain post.
     */
    public final boolean validateFields(String updateText)
    {
        boolean isOk = true;
        StringBuilder err = new StringBuilder("");
        // Text length comes from ColourApplier.textLength, and whether an image is present comes
        // from the image row's visibility, which renderEditFields sets from the photo tag.
        if (ColourApplier.textLength(messageText) == 0 &&
            this.messageImageLayout.getVisibility() == View.GONE)
        {
            if (updateText == null)
            {
                err.append(resources.getString(R.string.message_please_enter_message_or_photo));
                isOk = false;
            }
            else
            {
                // A tutor save with neither text nor image is never rejected: the text becomes a
                // clear-style line naming the label and the language.
                messageText.setText(String.format("Clear PigeonHole %s, language %s", updateText, app.prefLanguage));
            }
        }
        
        // This case excludes the one above, since the row is either hidden or visible; a tutor
        // save with an image but no text gets update-style text.
        if (ColourApplier.textLength(messageText) == 0 &&
            this.messageImageLayout.getVisibility() == View.VISIBLE)
        {
            if (updateText != null)
            {
                messageText.setText(String.format("Update PigeonHole %s, language %s", updateText, app.prefLanguage));
            }
        }
        
        // The error line is set when validation fails and hidden when it passes.
        if (!isOk)
        {
            errorText.setText(err.toString());
            errorText.setVisibility(View.VISIBLE);
        } else
            errorText.setVisibility(View.GONE);

        return isOk;
    }
    
    /**
     * Makes bm the working bitmap for the paint or photo layer, re-encodes it into that view's tag
     * so a save uses the new image, and displays it. A rotation therefore changes what will be
     * posted.
     */
    public void setMessageImage(Bitmap bm, boolean isPaint)
    {
        String METHOD = String.format("%s.setMessageImage: ", LOG_TAG);
        logger.log(METHOD);

        ImageView view;

        if (isPaint)
        {
            paintBitmap = bm;
            messagePaintView.setTag(app.iconSet.bitmapToBase64Jpg(bm));
            view = messagePaintView;
        }
        else
        {
            photoBitmap = bm;
            messagePhotoView.setTag(app.iconSet.bitmapToBase64Jpg(bm));
            view = messagePhotoView;
        }

        view.setImageBitmap(bm);
        view.invalidate();
    }

}
