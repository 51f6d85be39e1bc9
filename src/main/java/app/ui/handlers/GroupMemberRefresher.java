/*
 * Builds and shows an icon picker dialog for either a member row, covering emoji or status, or a
 * task record, covering a task icon, and writes the choice back. The constructor gathers the app,
 * records and dialog colour, then calls showDialog. showDialog seeds title, labels and the current
 * selection from whichever record is set and builds the dialog. It then posts either the category
 * editor, when there are no categories, or an EmojiGridRefresher onto the root view. A tile tap
 * opens a confirm dialog whose confirm runs confirmAction, which may update the page's own device
 * icons before saveClick stores the choice and dismisses.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.gridlayout.widget.GridLayout;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.util.ColourApplier;

import androidx.appcompat.app.AlertDialog;

import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class GroupMemberRefresher {

    /**
     * Grid that addEmojiTile appends tiles to; it is assigned in showDialog, so tiles can only be
     * added after that.
     */
    public GridLayout emojiGrid;

    /**
     * Set in showDialog and nulled by saveClick and close; renderFields reads its buttons, so it
     * needs this set.
     */
    public StyledAlertDialog dialogHolder;
    /**
     * The llSelectIcon layout, used as the target for posting deferred work.
     */
    public View rootView;

    public TextView errorText;

    /**
     * Either the preference value or the task prefix; an empty string makes showDialog open the
     * category editor instead of filling the grid.
     */
    public String categories = "";
    public LevActivity_Main.MobilityGroup pageState = null;

    /**
     * Tile taps set this to null, showDialog turns a null into 0, and saveClick copies it into
     * placeRc as it stands.
     */
    public Long selectedIndex = 0L;
    public String selectedEmojiName = null;

    /**
     * showDialog reads placeRc first and taskRc second, so when both are set the task values
     * override the member ones.
     */
    public LocalDatabase.MemberTable.MemberRow placeRc;
    public LocalDatabase.TaskTemplateTable.TaskRecord taskRc;

    /**
     * Colour handed to ColourApplier: the group page's colour, or the icon set's default hue
     * without a page; it stays null when the main activity is null at construction.
     */
    public Long defaultIndex;
    public GroupPage groupPage;

    public LinearLayout selectIconLayout;

    /**
     * Texts filled by showDialog; moreLabel is null for task icons, which leaves the positive
     * button with no label.
     */
    public String confirmMessage = null;
    public String dialogTitle = null;
    public String moreLabel = null;
    public String closeLabel = null;
    public Drawable selectedDrawable;
    public Context context;
    public Resources resources;
    public DateTimeHelper logger;
    public Lev_ThisApplication app;

    // this runnable is called when the confirm button is clicked after selecting an emoji
    public Runnable confirmAction = new Runnable() {
        @Override
        public void run() {
            final String log_tag = "Dialog_SelectEmojiGrid".concat(".RunnableConfirmEmoji.run: ");
            try {
                // Page icons change only when the page's own device row has the same tmmId as
                // placeRc; each missing link in that chain is logged instead. A null placeRc or
                // groupPage skips this block without logging.
                if(placeRc != null && groupPage != null) {
                    if(!(groupPage.groupController == null)) {
                        if(!(groupPage.groupController.deviceInfo == null)) {
                            if(!(groupPage.groupController.deviceInfo.memberRecord == null)) {
                                if(!(groupPage.groupController.deviceInfo.memberRecord.tmmId == null)) {
                                    if(!(placeRc == null)) {
                                        if(!(placeRc.tmmId == null)) {
                                            // Both ids are logged before comparing: 42 and 42
                                            // takes the update branch, while 42 and 7 logs the
                                            // mismatch.
                                            logger.log(String.format("%s MyDevice.rc.TMM_ID=%d, MyPlaceRC.TMM_ID=%d", log_tag, groupPage.groupController.deviceInfo.memberRecord.tmmId.longValue(), placeRc.tmmId.longValue()));
                                            // longValue makes the comparison by value; == on two
                                            // Long objects would compare references.
                                            if (groupPage.groupController.deviceInfo.memberRecord.tmmId.longValue() == placeRc.tmmId.longValue()) {
                                                GroupLayoutController.EmojiSection sectionHolder = groupPage.groupController.emojiSection;
                                                sectionHolder.closedEmojiTile.setImageDrawable(app.iconSet.emojiTileIcon(selectedEmojiName));
                                                sectionHolder.closedEmojiImage.setImageDrawable(app.iconSet.emojiUnknownDrawable(selectedEmojiName));
                                                groupPage.groupController.myDeviceSection.emojiTileIcon.setImageDrawable(app.iconSet.emojiTileIcon(selectedEmojiName));
                                                groupPage.groupController.myDeviceSection.emojiIcon.setImageDrawable(app.iconSet.emojiUnknownDrawable(selectedEmojiName));
                                                // The page state takes the row's description before
                                                // the story event is inserted and the page is synced
                                                // and redrawn.
                                                pageState.description2 = placeRc.description;
                                                groupPage.insertEmojiStoryEvent(selectedEmojiName);
                                                groupPage.syncAndRedrawThisGroupPage(true, true, true);
                                            } else {
                                                logger.log(log_tag.concat("MyGroupPage.myMemberIconsGrid.MyDevice.rc.TMM_ID.longValue() != MyPlaceRC.TMM_ID.longValue()"));
                                            }
                                        } else {
                                            logger.log(log_tag.concat("MyRC.TMM_ID == null"));
                                        }
                                    } else {
                                        logger.log(log_tag.concat("MyRC == null"));
                                    }
                                } else {
                                    logger.log(log_tag.concat("MyGroupPage.myMemberIconsGrid.MyDevice.rc.TMM_ID == null"));
                                }
                            } else {
                                logger.log(log_tag.concat("MyGroupPage.myMemberIconsGrid.MyDevice.rc == null"));
                            }
                        } else {
                            logger.log(log_tag.concat("MyGroupPage.myMemberIconsGrid.MyDevice == null"));
                        }
                    } else {
                        logger.log(log_tag.concat("MyGroupPage.myMemberIconsGrid == null"));
                    }
                }

                // Runs after every non-throwing path above, so the selection is stored and the
                // dialog dismissed even when the icon checks fail.
                saveClick();

            }
            catch(Exception e) {
                app.logException(log_tag, e, null);
            }
        }
    };

    /**
     * The app comes from the shared app context. Page and colour are set only when the main
     * activity exists; otherwise groupPage and defaultIndex stay null. showDialog runs last,
     * inside a try that logs failures.
     */
    public GroupMemberRefresher(LocalDatabase.MemberTable.MemberRow forPlaceRc, LevActivity_Main.MobilityGroup forPageState, LocalDatabase.TaskTemplateTable.TaskRecord forTaskRc) {
        this.context = AppContextHolder.appContext;
        this.resources = this.context.getResources();
        this.app = (Lev_ThisApplication) context.getApplicationContext();
        this.logger = this.app.dateTimeHelper;

        LevActivity_Main thisActivity;
        pageState = forPageState;
        placeRc = forPlaceRc;
        taskRc = forTaskRc;

        thisActivity = app.mainActivity;

        if(thisActivity != null) {
            thisActivity.restartRefreshTimer();
            // forPageState must be non-null whenever the main activity exists, since its settings
            // are read here.
            groupPage = pageState.settings;
            if (groupPage != null) {
                defaultIndex = groupPage.groupColour;
            } else {
                defaultIndex = (long)app.iconSet.defaultHue;
            }
        }

        final String log_tag = "Dialog_SelectEmojiGrid".concat(".NEW: ");
        try {
            this.logger.log(String.format("%s %s", log_tag, "version 1.98 last modified 2018-02-27 16:38"));

            this.showDialog();

        }
        catch (Exception e) {
            app.logException(log_tag, e, null);
        }
    }

    // add an emoji tile to the grid; clicking it opens a confirm dialog
    public void addEmojiTile(String emoji, LayoutInflater inflater) {
        LinearLayout itemHolder = null;
        ImageView imageHolder = null;
        ToggleButton toggleHolder = null;
        ImageView tileHolder = null;
        // Each tile is added to emojiGrid before its child views are looked up; the tile and emoji
        // images are shown and the toggle hidden.
        itemHolder = (LinearLayout)inflater.inflate(R.layout.list_item_emoji_overlay, null);
        emojiGrid.addView(itemHolder);
        tileHolder = (ImageView)itemHolder.findViewById(R.id.imgEmojiTile);
        imageHolder = (ImageView)itemHolder.findViewById(R.id.imgEmoji);
        toggleHolder = (ToggleButton)itemHolder.findViewById(R.id.tbEmoji);
        (tileHolder).setVisibility(View.VISIBLE);
        (imageHolder).setVisibility(View.VISIBLE);
        (toggleHolder).setVisibility(View.GONE);
        // Final copies are needed because the anonymous listeners below capture them.
        final ImageView emojiImage = imageHolder;
        final ToggleButton emojiToggle = toggleHolder;

        // The emoji name stored as the tag here is what the tile's click reads back as the
        // selection.
        if (emojiImage.getVisibility() == View.VISIBLE) {
            tileHolder.setImageDrawable(app.iconSet.emojiTileIcon(emoji));
            emojiImage.setImageDrawable(app.iconSet.emojiIconDrawable(emoji, R.drawable.emoji_unknown_blue_pad_48));
            (emojiImage).setTag(emoji);
            // open an emoji confirm dialog
            tileHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Emoji picks null the index, so saveClick stores a null index into placeRc;
                    // only a later showDialog turns it back into 0.
                    selectedIndex = null;
                    selectedEmojiName = (String) emojiImage.getTag();
                    selectedDrawable = emojiImage.getDrawable();
                    // Confirm runs confirmAction; cancel gets no action.
                    new ConfirmEmojiDialog(confirmMessage, selectedEmojiName, null, null, resources.getString(R.string.btn_confirm), null, resources.getString(R.string.btn_cancel), confirmAction, null, null, app.mainActivity);
                }
            });
        }

        if (emojiToggle.getVisibility() == View.VISIBLE) {
            Drawable a = app.iconSet.emojiIconDrawable(emoji, R.drawable.emoji_unknown_blue_pad_48);
            // set the left compound drawable, keep the others
            Drawable[] compoundDrawables = emojiToggle.getCompoundDrawables();
            emojiToggle.setCompoundDrawablesWithIntrinsicBounds(a, compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
            (emojiToggle).setTag(emoji);
            // open a confirm dialog
            emojiToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToggleButton holder = (ToggleButton) view;
                    holder.setChecked(false);
                    selectedIndex = null;
                    selectedEmojiName = (String) holder.getTag();
                    selectedDrawable = holder.getCompoundDrawables()[0];
                    new YesNoDialog(confirmMessage, selectedDrawable, null, null, resources.getString(R.string.btn_confirm), null, resources.getString(R.string.btn_cancel), confirmAction, null, null, app.mainActivity, null);
                }
            });
        }
    }

    /**
     * Seeds the selection and texts from the records, builds and shows the dialog, then styles its
     * buttons and starts filling the grid.
     */
    public final void showDialog() {
        final String log_tag = "Dialog_SelectEmojiGrid".concat(".showDialog: ");

        // Context and resources are read again, so they follow the current shared app context.
        this.context = AppContextHolder.appContext;
        this.resources = this.context.getResources();

        // For a member row the saved selection seeds the picker, and categories fall back to the
        // icon set's emoji prefix. Connection state chooses status texts over emoji texts.
        if (this.placeRc != null) {
            this.selectedEmojiName = this.placeRc.selectedEmojiName;
            this.selectedIndex = this.placeRc.selectedIndex;
            this.categories = app.prefs.getString("EmojiCategories", app.iconSet.emojiPrefix);
            this.dialogTitle = app.isConnected
                ? this.resources.getString(R.string.selectstatus_title)
                : this.resources.getString(R.string.selectemoji_title);
            this.confirmMessage = app.isConnected
                ? this.resources.getString(R.string.yesno_confirm_status)
                : this.resources.getString(R.string.yesno_confirm_emoji);
            this.moreLabel = this.resources.getString(R.string.btn_more);
        }

        // A task record fixes the index at 0, uses only task categories and nulls moreLabel, so
        // there is no category edit button.
        if (this.taskRc != null) {
            this.selectedEmojiName = this.taskRc.iconName;
            this.selectedIndex = 0L;
            this.categories = app.iconSet.prefixTask;
            this.dialogTitle = this.resources.getString(R.string.selecttaskicon_title);
            this.moreLabel = null;
            this.confirmMessage = this.resources.getString(R.string.yesno_confirm_taskicon);
        }

        this.closeLabel = this.resources.getString(R.string.btn_close);

        // A stored null index, such as one saved after an emoji tap, becomes 0 here.
        if (this.selectedIndex == null) {
            this.logger.log(log_tag.concat("SelectEmojiIndex == null, setting to 0"));
            this.selectedIndex = 0L;
        }

        // With no saved name, the first entry of the task or person list is used, so that list
        // must not be empty.
        if (this.selectedEmojiName == null) {
            this.selectedEmojiName = (this.taskRc != null
                ? app.iconSet.taskIconNames
                : app.iconSet.personEmojiNames).get(0);
        }

        dialogHolder = new StyledAlertDialog(this.app.mainActivity, R.layout.dialog_selectgrid_icon);

        View contentView = dialogHolder.contentView;
        AlertDialog.Builder builder = dialogHolder.builder;
        builder.setTitle(this.dialogTitle);
        builder.setView(contentView);
        // The positive button opens the category editor, and only for member rows.
        builder.setPositiveButton(moreLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (placeRc != null) editClick();
            }
        });
        // The negative button has no label, and renderFields also disables it.
        builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // no-op
            }
        });
        builder.setNeutralButton(closeLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                closeClick();
            }
        });
        // Android creates AlertDialog buttons only once the dialog is shown, so colour and button
        // styling come after show().
        dialogHolder.dialog = builder.create();
        dialogHolder.show();

        selectIconLayout = contentView.findViewById(R.id.llSelectIcon);
        rootView = selectIconLayout;

        // defaultIndex may be null here when there was no main activity at construction.
        ColourApplier.apply(defaultIndex, dialogHolder);

        TextView neutralButton = dialogHolder.neutralButton;
        Drawable drawable = app.iconSet.leftRound32;
        // set the left compound drawable, keep the others
        Drawable[] compoundDrawables = neutralButton.getCompoundDrawables();
        neutralButton.setCompoundDrawablesWithIntrinsicBounds(drawable, compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);

        errorText = contentView.findViewById(R.id.txtError);
        errorText.setVisibility(View.GONE);

        emojiGrid = contentView.findViewById(R.id.gridSelectIcon);

        // An empty category string posts the category editor instead; editClick then closes this
        // picker.
        if (categories.length() == 0) {
            // no emoji categories defined, prompt to define categories
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    editClick();
                }
            });
        } else {
            final String populateLogTag = "Dialog_SelectEmojiGrid".concat(".Populate_SelectorGrid_Emoji_Categories: ");
            try {
                this.logger.log(populateLogTag.concat("Start"));
                if (rootView == null) {
                    this.logger.log(populateLogTag.concat("vroot == null"));
                } else {
                    // Grid filling is posted, so it runs later on the view's thread after
                    // showDialog returns.
                    rootView.post(new EmojiGridRefresher(this, populateLogTag));
                }
            } catch (Exception e) {
                app.logException(populateLogTag, e, null);
            }
        }

        // Runs after either branch, once the dialog holder and its buttons exist.
        renderFields();
    }

    /**
     * Logs the action, opens the category dialog for the same row and page state, then closes this
     * picker.
     */
    public void editClick() {
        final String log_tag = "Dialog_SelectEmojiGrid".concat(".EditClick: ");
        try {
            app.logAction(log_tag, "action EditClick", ActionLog.ACTION);
            logger.log(log_tag);
            new EmojiCategoryDialog(placeRc, pageState);
            close();
        }
        catch (Exception e) {
            app.logException(log_tag, e, null);
        }
    }

    /**
     * Backs the neutral Close button; it dismisses without storing the selection.
     */
    void closeClick() {
        final String log_tag = "Dialog_SelectEmojiGrid".concat(".CloseClick: ");
        try {
            app.logAction(log_tag, "action CloseClick", ActionLog.ACTION);
            logger.log(log_tag);
            close();
        } catch(Exception e) {
            app.logException(log_tag, e, null);
        }
    }

    /**
     * Stores the current selection into whichever record is set and refreshes an open task editor.
     * It then dismisses the dialog and requests garbage collection.
     */
    public void saveClick() {
        final String log_tag = "Dialog_SelectEmojiGrid".concat(".SaveClick: ");
            try {
            app.logAction(log_tag, "action SaveClick", ActionLog.ACTION);

            final String fieldLogTag = "Dialog_SelectEmojiGrid".concat(".ApplyFieldChanges: ");
            // A rendering failure is logged under its own tag and does not stop the save.
            try { renderFields(); }
            catch (Exception e1) {
                app.logException(fieldLogTag, e1, null);
            }

            // save selection from the icon grid to placeRc or taskRc
            logger.log(String.format("%s:SelectEmojiName == %s", log_tag, (selectedEmojiName == null) ? "null" : selectedEmojiName));
            if (selectedIndex == null ) {
                logger.log(String.format("%s:SelectEmojiIndex == null", log_tag));
            } else {
                logger.log(String.format("%s:SelectEmojiIndex == %d", log_tag, selectedIndex));
            }

            if (placeRc != null) {
                placeRc.selectedIndex = selectedIndex;
                placeRc.selectedEmojiName = selectedEmojiName;
            }

            // For tasks only the name is stored; the index stays on the picker.
            if (taskRc != null) {
                taskRc.iconName = selectedEmojiName;
                if (app.editTaskDialog != null) app.editTaskDialog.renderTask();
            }

            // dialogHolder is nulled here, so a later call that reads it ends in the catch block,
            // which logs it.
            dialogHolder.dismiss();
            dialogHolder = null;
            logger.log(log_tag.concat("calling Runtime.getRuntime().gc()"));
            Runtime.getRuntime().gc();
        }
        catch (Exception e) {
            app.logException(log_tag, e, null);
        }
    }

    // enable the positive button, disable the negative button
    public final void renderFields() {
        // Reads both buttons from the holder, so dialogHolder must be set; saveClick calls this
        // before dismissing.
        TextView    saveButton = dialogHolder.positiveButton,
                    closeButton = dialogHolder.negativeButton;
        saveButton.setEnabled(true);
        closeButton.setEnabled(false);

    }

    /**
     * Dismisses without saving; editClick and closeClick share it.
     */
    public void close() {
        final String log_tag = "Dialog_SelectEmojiGrid".concat(".Close: ");

        try {
            dialogHolder.dismiss();
            dialogHolder = null;
            logger.log(log_tag.concat("calling Runtime.getRuntime().gc()"));
            Runtime.getRuntime().gc();
        } catch(Exception e) {
            app.logException(log_tag, e, null);
        }
    }

}
