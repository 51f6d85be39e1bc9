/*
 * Builds a group editor dialog in code and keeps the edited values in its view fields until Save.
 * The constructor registers the editor, restarts the main activity's refresh timer and shows the
 * dialog. Tapping the icon opens the icon grid, while a long tap on the icon or a tap on the
 * profile view starts the image editor activity. That activity returns its pictures through
 * rotateGroupIcon and rotateGroupProfile, which rotate them and put them on screen. Save writes
 * the name and the icon tag, refreshes the page header and the drawer entry, then closes. Closing
 * clears the registration.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivityFrag_EditImage;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * The group editor: the group's name, its icon (from the icon grid), its colour and its profile
 * picture. It is held in app.editGroupDialog while open, so the icon grid and the image editor can hand
 * back the chosen icon and the edited pictures. A null group opens an empty editor.
 */
public class EditGroupDialog {
    public static final String TAG = "Dialog_EditGroup";

    public Context context;
    public Resources resources;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;
    public LevActivity_Main.MobilityGroup group;
    public AlertDialog dialog;

    public EditText nameEdit;
    public ImageView groupIcon;
    public ImageView groupProfile;
    public TextView colourText;

    // the pictures the image editor reads and returns
    public Bitmap iconBitmap = null;
    public Bitmap profileBitmap = null;
    public Bitmap profilePaint = null;

    /**
     * app.editGroupDialog is set before showDialog runs, so the icon grid and the image editor can
     * reach this instance as soon as the dialog appears. Any exception from the timer restart or
     * from building the dialog is only logged, and the constructor returns normally.
     */
    public EditGroupDialog(LevActivity_Main.MobilityGroup forGroup) {
        String logTag = TAG + ".NEW: ";
        context = AppContextHolder.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        logger = app.dateTimeHelper;
        app.editGroupDialog = this;
        group = forGroup;
        try {
            if (app.mainActivity != null) {
                app.mainActivity.restartRefreshTimer();
            }
            showDialog();
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
    }

    public final void showDialog() {
        final String logTag = TAG + ".showDialog: ";
        // Turns 8 dp into whole pixels. At density 2.0 this is 16 px, and at density 1.5 it is 12
        // px because the cast truncates.
        int padding = (int) (8 * app.displayMetrics.density);
        // The views and the dialog are built on mainActivity rather than on the application
        // context held in context, because an AlertDialog needs an activity window.
        LinearLayout layout = new LinearLayout(app.mainActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        nameEdit = new EditText(app.mainActivity);
        nameEdit.setSingleLine(true);
        nameEdit.setText(group == null ? "" : group.groupName);
        layout.addView(nameEdit);

        // The icon grid in group mode sets this view's tag and image to the chosen icon.
        groupIcon = new ImageView(app.mainActivity);
        groupIcon.setContentDescription(resources.getString(R.string.selectgroupicon_title));
        // Without a listener the icon view keeps a null tag and no image. That is harmless,
        // because saveClick only reads the tag when a listener exists.
        if (group != null && group.listener != null) {
            groupIcon.setTag(group.listener.groupId2);
            groupIcon.setImageDrawable(app.iconSet.roundedThumbnail(group.listener.groupId2, app.iconSet.alphanumIconName(group.groupName)));
        }
        groupIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logAction(logTag, "pressed groupIcon", ActionLog.USER_ACTION);
                // The callback passed to the grid only logs the tag that the grid has already
                // written onto groupIcon.
                new ThumbnailGridDialog(null, group, new Runnable() {
                    @Override
                    public void run() {
                        logger.log(logTag + "icon " + groupIcon.getTag());
                    }
                });
            }
        });
        groupIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startImageEditor("EditGroupIconImage");
                return true;
            }
        });
        layout.addView(groupIcon);

        // The colour is chosen and saved by the colour dialog of the group's page.
        colourText = new TextView(app.mainActivity);
        colourText.setText(resources.getString(R.string.dialog_colour_select_group_colour));
        colourText.setPadding(padding, padding, padding, padding);
        // The colour entry is hidden for a new group, because its click handler reads group.page
        // and so needs a group.
        colourText.setVisibility(group == null ? View.GONE : View.VISIBLE);
        colourText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.logAction(logTag, "pressed colour", ActionLog.USER_ACTION);
                new SelectColourDialog(group.page, null, null);
            }
        });
        layout.addView(colourText);

        groupProfile = new ImageView(app.mainActivity);
        groupProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startImageEditor("EditGroupProfileImage");
            }
        });
        layout.addView(groupProfile);

        AlertDialog.Builder builder = new AlertDialog.Builder(app.mainActivity, R.style.LevDialog);
        builder.setTitle(resources.getString(R.string.lbl_tbGroupEdit));
        builder.setView(layout);
        // Save goes through saveClick, which closes the dialog itself. Close only dismisses it.
        // Neither button reads iconBitmap, profileBitmap or profilePaint.
        builder.setPositiveButton(resources.getString(R.string.btn_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                saveClick();
            }
        });
        builder.setNeutralButton(resources.getString(R.string.btn_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                close();
            }
        });
        dialog = builder.create();
        dialog.show();
        logger.log(logTag + (group == null ? "new group" : group.groupName));
    }

    /**
     * Opens the image editor on the icon or the profile picture; it reads iconBitmap or
     * profileBitmap and profilePaint from app.editGroupDialog and returns through rotateGroupIcon or
     * rotateGroupProfile.
     */
    public void startImageEditor(String target) {
        String logTag = TAG + ".startImageEditor: ";
        Intent intent = new Intent(context, LevActivityFrag_EditImage.class);
        intent.putExtra("EditMode", "crop");
        intent.putExtra(target, "true");
        logger.log(String.format("%s startActivity LevActivityFrag_EditImage %s", logTag, target));
        app.mainActivity.startActivity(intent);
    }

    /**
     * Stores the group name and the icon chosen in the icon grid locally, and shows the name in
     * the drawer and the page header. Without a group a new group is made with the name.
     */
    public void saveClick() {
        String logTag = TAG + ".SaveClick: ";
        try {
            app.logAction(logTag, "action SaveClick", ActionLog.USER_ACTION);
            // The name is trimmed first, so a blank or all-space name saves nothing and the dialog
            // simply closes.
            String name = nameEdit.getText().toString().trim();
            if (group == null) {
                logger.log(logTag + "group == null");
                if (name.length() > 0) {
                    // A new group is created from the name alone, with null as the group argument.
                    // The icon and the pictures are not used here.
                    app.mainActivity.insertOrDeleteGroup(null, name);
                }
            } else if (name.length() > 0) {
                group.groupName = name;
                if (group.listener != null) {
                    group.listener.groupName = name;
                    // Copies the icon name from the view's tag. The tag is either the one preset
                    // in showDialog or the one the icon grid wrote, and it is stored in the
                    // icon-name column.
                    group.listener.groupId2 = (String) groupIcon.getTag();
                    app.localDatabase.groupRegister.setGroupValue(group.groupId, app.localDatabase.groupRegister.iconNameColumn, group.listener.groupId2);
                }
                app.localDatabase.groupRegister.syncGroupName(group.groupId, name);
                if (group.page != null) {
                    group.page.refreshGroupHeader();
                }
                ((TextView) app.mainActivity.groupMenu.getChildAt(app.mainActivity.groupList.indexOf(group))).setText(name);
            }
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
        // close runs after the catch, so the dialog is dismissed even when saving throws.
        close();
    }

    public void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // The registration is cleared even when dialog is null, so app.editGroupDialog never keeps
        // pointing at a closed editor.
        app.editGroupDialog = null;
    }

    /**
     * The orientation is a rotation in degrees. A call with skip true changes nothing here, since
     * the icon has no paint layer.
     */
    public void rotateGroupIcon(Bitmap theBitmap, int orientation, boolean skip) {
        String logTag = TAG + ".rotateGroupIcon: ";
        try {
            // skip marks the paint layer, which the icon does not have
            if (!skip) {
                iconBitmap = rotate(theBitmap, orientation);
                groupIcon.setImageDrawable(app.iconSet.circleImage(iconBitmap));
            }
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
    }

    public void rotateGroupProfile(Bitmap theBitmap, int orientation, boolean skip) {
        String logTag = TAG + ".rotateGroupProfile: ";
        try {
            // A paint layer is kept in profilePaint but not shown. Only the base picture replaces
            // the image in groupProfile.
            if (skip) {
                profilePaint = rotate(theBitmap, orientation);
            } else {
                profileBitmap = rotate(theBitmap, orientation);
                groupProfile.setImageBitmap(profileBitmap);
            }
        } catch (Exception ex) {
            app.logError(logTag, ex, null);
        }
    }

    /**
     * Returns the input itself when it is null, recycled or not rotated. Otherwise it returns a
     * new filtered bitmap rotated by the given degrees, so a 200×100 picture at 90 becomes
     * 100×200. An orientation of 360 still produces a fresh copy.
     */
    public Bitmap rotate(Bitmap theBitmap, int orientation) {
        if (theBitmap != null && !theBitmap.isRecycled() && orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            return Bitmap.createBitmap(theBitmap, 0, 0, theBitmap.getWidth(), theBitmap.getHeight(), matrix, true);
        }
        return theBitmap;
    }
}
