/*
 * Builds the group page: a fragment whose buttons let the user join an existing group, create a
 * new one or restart, plus buttons that open the side drawers or move to another page of the main
 * activity. All setup happens in the constructor, which inflates the layout with the application
 * context, registers this instance on the application object, looks up the views, attaches click
 * handlers and sets each view's starting visibility from application flags. onCreateView only
 * hands back the view prepared there. Each handler reads app.mainActivity when clicked, not when
 * built, and most return early when it is null. Joining goes through numPadJoinRunnable, which
 * opens a JoinGroupDialog, while creating a group opens an EditGroupDialog.
 */
package app.ui.handlers;

import androidx.core.content.res.ResourcesCompat;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import app.log.ActionLog;
import app.log.DateTimeHelper;

import com.torrenia.mobility.levmobility.LevActivityFrag_EditImage;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class TabPageNewGroup extends Fragment {

    /**
     * Taken from AppContextHolder.appContext, so that holder must be set before this fragment is
     * constructed, or the constructor fails on its first use of the context.
     */
    public Context context;
    public Lev_ThisApplication app;
    /**
     * The application's dateTimeHelper, used as the log sink for every message on this page.
     */
    public DateTimeHelper logger;
    /**
     * The view returned from onCreateView; the constructor assigns it as soon as the layout is
     * inflated.
     */
    public View rootView;

    public LinearLayout nextPageLayout;
    public LinearLayout newGroupLayout;
    public LinearLayout scrollLayout;
    public ToggleButton joinExistingGroupToggle;
    public ToggleButton addNewGroupToggle;
    public ToggleButton restartToggle;
    public ToggleButton rightMenuToggle = null;
    public ToggleButton mainMenuToggle = null;
    public TextView leftPageText = null;
    public TextView rightPageText = null;
    public TextView instructionsText;
    public TextView createGroupFreeText;
    public TextView createGroupFreeExtraText;
    public TextView joinInstructionsText;
    public TextView joinGroupFreeText;

    public ToggleButton nextPageToggle = null;

    public Long lastGroupId = null;
    public String lastGroupName = null;

    /**
     * Does all view work eagerly here rather than in onCreateView, so the page is ready before the
     * fragment is attached.
     */
    public TabPageNewGroup() {
        final String tag = TabPageNewGroup.class.getSimpleName() + ".TabPageNewGroup NEW: ";
        context = AppContextHolder.appContext;
        context.getResources();
        app = (Lev_ThisApplication)context.getApplicationContext();
        logger = app.dateTimeHelper;
        logger.log(tag);
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            // the loaded logo drawable is not kept
            ResourcesCompat.getDrawable(context.getResources(), R.drawable.levstonedotcom, null);
            // Registered before inflation, so app.tabPageNewGroup points at this instance even if
            // a later step throws.
            app.tabPageNewGroup = this;
            LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.tabfrag_newgroup, null);
            newGroupLayout = (LinearLayout)ll.findViewById(R.id.llNewGroup);
            // The inner llNewGroup layout is used as the page view, not the inflated root ll.
            rootView = newGroupLayout;
            rightMenuToggle = (ToggleButton) ll.findViewById(R.id.tbGroupPageRightMenu);
            // Hidden if either the global or the right-menu flag is set; INVISIBLE keeps its space
            // in the layout, unlike GONE.
            rightMenuToggle.setVisibility(app.menusHidden||app.rightMenuHidden ? View.INVISIBLE : View.VISIBLE);
            rightMenuToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (app.mainActivity == null) {
                        logger.log(tag + "myActivityMain == null");
                        return;
                    }
                    app.logAction(tag, "pressed tbGroupPageRightMenu", ActionLog.USER_ACTION, R.id.tbGroupPageRightMenu);
                    // Closes any open drawer first, so only the right menu is showing once
                    // openDrawer runs with animation.
                    app.mainActivity.drawerLayout.closeDrawers();
                    // Unchecked right away, so the toggle acts as a momentary button and never
                    // stays pressed.
                    rightMenuToggle.setChecked(false);
                    // Shadows the constructor's tag only for the lines below; the log and
                    // logAction calls above still use the outer tag.
                    final String tag = TabPageNewGroup.class.getSimpleName() + "tbGroupPageRightMenu.onClick ";
                    // A missing tmmId is only logged; the drawer still opens.
                    if (app.myDevice.tmmId == null) {
                        logger.log(tag + "LTA.MyDevice.TMM_ID == null");
                    }
                    LevActivity_Main myActivityMain = app.mainActivity;
                    myActivityMain.drawerLayout.openDrawer(myActivityMain.rightMenu, true);
                }

            });
            mainMenuToggle = (ToggleButton) ll.findViewById(R.id.tbGroupPageMainMenu);
            // Depends only on menusHidden, so rightMenuHidden alone does not hide this button.
            mainMenuToggle.setVisibility(app.menusHidden ? View.INVISIBLE : View.VISIBLE);
            mainMenuToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (app.mainActivity == null) {
                        logger.log(tag + "myActivityMain == null");
                        return;
                    }
                    app.logAction(tag, "pressed tbGroupPageMainMenu", ActionLog.USER_ACTION, R.id.tbGroupPageMainMenu);
                    app.mainActivity.drawerLayout.closeDrawers();
                    mainMenuToggle.setChecked(false);
                    final String tag = TabPageNewGroup.class.getSimpleName() + "tbGroupPageMainMenu.onClick ";
                    if (app.myDevice.tmmId == null) {
                        logger.log(tag + "LTA.MyDevice.TMM_ID == null");
                    }
                    LevActivity_Main myActivityMain = app.mainActivity;
                    myActivityMain.drawerLayout.openDrawer(myActivityMain.mainMenu, true);
                }

            });
            leftPageText = (TextView) ll.findViewById(R.id.txtPageLeft);
            // The left page label is always invisible on this page.
            leftPageText.setVisibility(View.INVISIBLE);
            rightPageText = (TextView) ll.findViewById(R.id.txtPageRight);
            rightPageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LevActivity_Main myActivityMain = app.mainActivity;
                    if (myActivityMain == null) {
                        logger.log(tag + "myActivityMain == null");
                        return;
                    }
                    // Moves forward one page with no wrap-around, unlike nextPageToggle below. The
                    // label is set GONE just after this, so it cannot be clicked until something
                    // else shows it.
                    int nextPage = myActivityMain.currentPage + 1;
                    myActivityMain.showPage(nextPage);
                }

            });
            rightPageText.setVisibility(View.GONE);
            nextPageLayout = (LinearLayout) ll.findViewById(R.id.llNextGroupPage);
            nextPageLayout.setVisibility(View.GONE);
            nextPageToggle = (ToggleButton) ll.findViewById(R.id.tbNextGroupPage);
            nextPageToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (app.mainActivity == null) {
                        logger.log(tag + "myActivityMain == null");
                        return;
                    }
                    app.logAction(tag, "pressed tbNextGroupPage", ActionLog.USER_ACTION, R.id.tbNextGroupPage);
                    nextPageToggle.setChecked(false);
                    final LevActivity_Main myActivityMain = app.mainActivity;
                    // Worked example: with firstPage 0 and lastPage 3, a currentPage of 3 goes to
                    // 0 and a currentPage of 1 goes to 2.
                    int nextPage = myActivityMain.currentPage;
                    // wrap around to the first page after the last one
                    if (nextPage >= myActivityMain.lastPage) {
                        nextPage = myActivityMain.firstPage;
                    } else {
                        nextPage++;
                    }
                    myActivityMain.showPage(nextPage);
                }

            });
            nextPageToggle.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (app.mainActivity == null) {
                        logger.log(tag + "myActivityMain == null");
                        // Returns true even when no activity exists, so the long press is consumed
                        // and no ordinary click follows.
                        return true;
                    }
                    app.logAction(tag, "long pressed tbNextGroupPage", ActionLog.USER_ACTION, R.id.tbNextGroupPage);
                    nextPageToggle.setChecked(false);
                    app.mainActivity.drawerLayout.closeDrawers();
                    LevActivity_Main myActivityMain = app.mainActivity;
                    myActivityMain.drawerLayout.openDrawer(myActivityMain.rightMenu, true);
                    return true;
                }

            });

            scrollLayout = (LinearLayout) ll.findViewById(R.id.llNewGroupScroll);
            joinExistingGroupToggle = (ToggleButton) ll.findViewById(R.id.tbJoinExistingGroup);
            addNewGroupToggle = (ToggleButton) ll.findViewById(R.id.tbAddNewGroup);
            restartToggle = (ToggleButton) ll.findViewById(R.id.tbRestart);
            instructionsText = (TextView) ll.findViewById(R.id.txtNewGroupInstructions);
            createGroupFreeText = (TextView) ll.findViewById(R.id.txtCreateGroupFree);
            createGroupFreeExtraText = (TextView) ll.findViewById(R.id.txtCreateGroupFreeExtra);
            joinInstructionsText = (TextView) ll.findViewById(R.id.txtNewGroupJoinInstructions);
            joinGroupFreeText = (TextView) ll.findViewById(R.id.txtJoinGroupFree);

            TextView testEditImageView = (TextView) ll.findViewById(R.id.txtTestEditImage);
            // Shown only in test mode; otherwise GONE and taking no space.
            testEditImageView.setVisibility(app.testMode?View.VISIBLE:View.GONE);
            testEditImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes story events and logs the row count that delete reports, then opens
                    // the image-editing activity through the main activity.
                    int count = app.localDatabase.storyEvents.delete(null);
                    logger.log(String.format(app.locale, "%s LTA.LD.StoryEvents.Delete (%d rows deleted)", tag, count));

                    Intent intent = new Intent(context, LevActivityFrag_EditImage.class);
                    logger.log(String.format("%s startActivity LevActivityFrag_EditImage ", tag));
                    app.mainActivity.startActivity(intent);

                }

            });

            TextView deleteStoryEventsView = (TextView) ll.findViewById(R.id.txtDeleteStoryEvents);
            deleteStoryEventsView.setVisibility(app.testMode?View.VISIBLE:View.GONE);
            deleteStoryEventsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same story-event deletion as above, without launching any activity.
                    int count = app.localDatabase.storyEvents.delete(null);
                    logger.log(String.format(app.locale, "%s LTA.LD.StoryEvents.Delete (%d rows deleted)", tag, count));
                }

            });

            joinExistingGroupToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logAction(tag, "pressed tbJoinExistingGroup", ActionLog.USER_ACTION, R.id.tbJoinExistingGroup);
                    // Unchecked before the activity checks, so the button resets even when nothing
                    // else happens.
                    joinExistingGroupToggle.setChecked(false);
                    final String tag = TabPageNewGroup.class.getSimpleName() + ".JoinClick: ";
                    LevActivity_Main myActivityMain = app.mainActivity;
                    if (myActivityMain == null) {
                        logger.log(tag + "myActivityMain == null");
                        return;
                    }
                    try {
                        // When the activity is not ready the click does nothing beyond the log
                        // entry and the unchecked toggle.
                        if (myActivityMain.isReady()) {
                            app.mainActivity.dismissDialogs();
                            // Called directly on the click thread, not posted, so the join dialog
                            // is built inside this handler.
                            numPadJoinRunnable.run();
                        }
                    } catch (Exception e) {
                        // Any exception from dismissing dialogs or building the join dialog is
                        // passed to the application's exception log rather than raised to the
                        // click dispatcher.
                        app.logException(tag, e, null);
                    }
                }

            });

            addNewGroupToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.logAction(tag, "pressed tbAddNewGroup", ActionLog.USER_ACTION, R.id.tbAddNewGroup);
                    addNewGroupToggle.setChecked(false);
                    final String tag = TabPageNewGroup.class.getSimpleName() + ".NewGroupClick: ";
                    LevActivity_Main myActivityMain = app.mainActivity;
                    if (myActivityMain == null) {
                        logger.log(tag + "myActivityMain == null");
                        return;
                    }
                    try {
                        if (myActivityMain.isReady()) {
                            // As in the menu handlers, a null tmmId is logged but does not stop
                            // the dialog.
                            if (app.myDevice.tmmId == null) {
                                logger.log(tag + "LTA.MyDevice.TMM_ID == null");
                            }
                            app.mainActivity.dismissDialogs();
                            // The new instance is not stored here.
                            new EditGroupDialog(null);
                        }
                    } catch (Exception e) {
                        app.logException(tag, e, null);
                    }

                }
            });

            restartToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (app.mainActivity == null) {
                        logger.log(tag + "myActivityMain == null");
                        return;
                    }
                    app.logAction(tag, "pressed tbRestart", ActionLog.USER_ACTION, R.id.tbRestart);
                    restartToggle.setChecked(false);
                    app.mainActivity.dismissDialogs();
                    // Set before restart() is called, so the flag is already true while restart()
                    // runs.
                    app.restartPending = true;
                    app.mainActivity.restart();
                }

            });

            // These two buttons use GONE, so hiding them also removes their space from the layout.
            joinExistingGroupToggle.setVisibility(app.groupButtonsHidden ? View.GONE : View.VISIBLE);
            addNewGroupToggle.setVisibility(app.groupButtonsHidden ? View.GONE : View.VISIBLE);
            // The restart button shows only once at least one group exists: a groupCount of 0
            // hides it, while 1 or more shows it.
            if (app.eventQueue.groupCount > 0) {
                restartToggle.setVisibility(View.VISIBLE);
            } else {
                restartToggle.setVisibility(View.GONE);
            }
            // Starting text state: only the join instructions are visible; the general
            // instructions keep their space as INVISIBLE while the free-group texts are GONE.
            instructionsText.setVisibility(View.INVISIBLE);
            createGroupFreeText.setVisibility(View.GONE);
            createGroupFreeExtraText.setVisibility(View.GONE);
            joinInstructionsText.setVisibility(View.VISIBLE);
            joinGroupFreeText.setVisibility(View.GONE);
            // Constructed with the scroll layout as its container; the instance is not kept.
            new LogoVersionView(app.mainActivity, scrollLayout, false, false);
            // Tags the inflated root with this fragment, so code holding the view can reach the
            // page object.
            ll.setTag(this);
        } catch (Exception e) {
            // A failure anywhere in setup is only printed and logged, so fields not yet assigned
            // stay null and the constructor still returns.
            e.printStackTrace();
            logger.log(String.format("%s Exception: %s", tag, e.getMessage()));
        }

    }

    /**
     * Ignores the inflater, container and saved state, and returns the same view on every call.
     */
    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup mContainer, Bundle savedInstanceState) {

        final String tag = TabPageNewGroup.class.getSimpleName() + ".onCreateView: ";
        logger.log(tag);
        return rootView;
    }

    public static final int INITIAL_STATE;

    static {
        INITIAL_STATE = 0;
    }

    /**
     * An instance field initializer, so it runs before the constructor body and exists by the time
     * the join handler can call it.
     */
    public Runnable numPadJoinRunnable = new Runnable() {

        @Override
        public void run() {

            final String tag = TabPageNewGroup.class.getSimpleName() + ".RunnableDialog_JoinGroup_NumPad.run: ";
            logger.log(tag);
            // The JoinGroupDialog instance is not stored.
            new JoinGroupDialog();
        }

    };

}
