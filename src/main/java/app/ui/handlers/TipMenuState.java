/*
 * Holds the views and state of the tip menu dialog so that its many listener classes, each given
 * this object, can reach them. The constructor looks up the application and its logger and
 * registers the instance on the application. show then inflates the tip menu layout, binds the
 * toggles and panels, attaches one listener per control and syncs the show-tips checkbox with the
 * event queue. It builds the dialog and runs RefreshButtonsRunnable once to set the initial button
 * states. show needs the app and resources set by the constructor, so it must come after
 * construction.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class TipMenuState {
    /**
     * Application context from AppContextHolder; resources, app and log are all derived from it.
     */
    public Context context;
    public Resources resources;
    public DateTimeHelper log;

    public LinearLayout menuLayout;
    public LinearLayout detailLayout;

    public TextView menuTitle;
    public TextView headerText;
    public CheckBox tipCheckBox;

    /**
     * Replaced by a new dialog on every call to show.
     */
    public StyledAlertDialog dialog;

    /**
     * The dialog's content view; every view bound in show is looked up in it.
     */
    public View parentView;

    /**
     * show assigns only eight of these eighteen toggles: group, member, map, place, journey,
     * expiry, icon and invite; the rest are not assigned in this class.
     */
    public ToggleButton groupTipToggle;
    public ToggleButton memberTipToggle;
    public ToggleButton mapTipToggle;
    public ToggleButton placeTipToggle;
    public ToggleButton storyTipToggle;
    public ToggleButton taskTipToggle;
    public ToggleButton alertTipToggle;
    public ToggleButton journeyTipToggle;
    public ToggleButton expiryTipToggle;
    public ToggleButton labelTipToggle;
    public ToggleButton iconTipToggle;
    public ToggleButton filterTipToggle;
    public ToggleButton settingsTipToggle;
    public ToggleButton privacyTipToggle;
    public ToggleButton shareTipToggle;
    public ToggleButton inviteTipToggle;
    public ToggleButton helpTipToggle;
    public ToggleButton hideTipToggle;

    public Lev_ThisApplication app;
    public LevActivity_Main.MobilityGroup filterTarget;
    public LocalDatabase.MemberTable.MemberRow selectedIcon = null;
    public String selectedName = null;

    /**
     * Only sets up shared references and registers the instance; nothing is shown until show is
     * called.
     */
    public TipMenuState() {
        String tag = "Dialog_TipMenu".concat(".NEW: ");
        this.context = AppContextHolder.appContext;
        this.resources = this.context.getResources();
        this.app = (Lev_ThisApplication) this.context.getApplicationContext();
        this.log = this.app.dateTimeHelper;
        this.log.log(String.format("%s %s", new Object[]{tag, "version 1.65 last modified 2017-02-21 12:45"}));
        // Replaces whatever app.tipMenuState held, so the most recently constructed instance is
        // the one registered.
        this.app.tipMenuState = this;
    }

    // the tip menu's other views, under the names their listeners use
    public ToggleButton gotoPlaceButton;
    /**
     * Bound to the join-group toggle in show.
     */
    public ToggleButton tipToggleC;
    public ToggleButton memberMeEditToggle;
    public ToggleButton trackingButton;
    public ToggleButton siteMapToggle;
    public ToggleButton myGroupToggle;
    public ToggleButton otherGroupToggle;
    public ToggleButton menuToggle;
    /**
     * Bound in show without a listener of its own.
     */
    public ToggleButton showToggle;
    /**
     * Bound to the tip menu's group toggle; no listener is attached here.
     */
    public ToggleButton closedTitle;
    /**
     * Bound to the tip menu's active toggle; no listener is attached here.
     */
    public ToggleButton toggleA;
    public LinearLayout myGroupPanel;
    public LinearLayout otherGroupPanel;
    public LinearLayout menuPanel;
    // the group the menu was opened for (= filterTarget)
    public LevActivity_Main.MobilityGroup state;

    /**
     * Shows the tip menu for a group's page: each tip closes the menu, opens the drawer and
     * checks, then presses, the button of the page that it names.
     */
    public void show(LevActivity_Main.MobilityGroup group) {
        String tag = "Dialog_TipMenu".concat(".show: ");
        try {
            // Both fields name the same group, so listeners may read either one.
            filterTarget = group;
            state = group;
            // Each call builds a new dialog parented on the main activity.
            dialog = new StyledAlertDialog(app.mainActivity, R.layout.tip_menu);
            parentView = dialog.contentView;
            menuTitle = parentView.findViewById(R.id.txtTipMenuTitle);
            headerText = parentView.findViewById(R.id.txtTipMenuHeader);
            menuLayout = parentView.findViewById(R.id.llTipMenu);
            detailLayout = parentView.findViewById(R.id.llTipMenuDetail);
            closedTitle = parentView.findViewById(R.id.tbTipMenuGroup);
            toggleA = parentView.findViewById(R.id.tbTipMenuActive);

            groupTipToggle = parentView.findViewById(R.id.tbGroupEdit);
            // Each listener gets this object and the tag, and reaches other views through these
            // fields, so every view is bound before the dialog is shown.
            groupTipToggle.setOnClickListener(new GroupEditClickListener(this, tag));
            memberTipToggle = parentView.findViewById(R.id.tbAddMember);
            memberTipToggle.setOnClickListener(new MemberAddClickListener(this, tag));
            mapTipToggle = parentView.findViewById(R.id.tbGroupMap);
            mapTipToggle.setOnClickListener(new GroupMapClickListener(this, tag));
            inviteTipToggle = parentView.findViewById(R.id.tbInvite);
            inviteTipToggle.setOnClickListener(new InviteClickListener(this, tag));
            placeTipToggle = parentView.findViewById(R.id.tbAddPlace);
            placeTipToggle.setOnClickListener(new AddPlaceClick(this, tag));
            iconTipToggle = parentView.findViewById(R.id.tbViewMode);
            iconTipToggle.setOnClickListener(new ViewModeClickListener(this, tag));
            expiryTipToggle = parentView.findViewById(R.id.tbGroupCredit);
            expiryTipToggle.setOnClickListener(new GroupCreditListener(this, tag));
            gotoPlaceButton = parentView.findViewById(R.id.tbGotoPlace);
            gotoPlaceButton.setOnClickListener(new GotoPlaceClickListener(this, tag));
            journeyTipToggle = parentView.findViewById(R.id.tbJourney);
            journeyTipToggle.setOnClickListener(new TbJourneyClickListener(this, tag));
            trackingButton = parentView.findViewById(R.id.tbTracking);
            trackingButton.setOnClickListener(new TrackingToggleListener2(this, tag));
            siteMapToggle = parentView.findViewById(R.id.tbSiteMap);
            siteMapToggle.setOnClickListener(new SiteMapClickListener(this, tag));
            memberMeEditToggle = parentView.findViewById(R.id.tbMemberMeEdit);
            memberMeEditToggle.setOnClickListener(new MemberMeEditClickListener(this, tag));
            tipToggleC = parentView.findViewById(R.id.tbJoinGroup);
            tipToggleC.setOnClickListener(new JoinGroupClickListener(this, tag));

            myGroupToggle = parentView.findViewById(R.id.tbMyGroupPage);
            myGroupToggle.setOnClickListener(new MyGroupPageToggleListener(this, tag));
            myGroupPanel = parentView.findViewById(R.id.llMyGroupPage);
            otherGroupToggle = parentView.findViewById(R.id.tbOtherGroupPage);
            otherGroupToggle.setOnClickListener(new OtherGroupPageClickListener(this, tag));
            otherGroupPanel = parentView.findViewById(R.id.llOtherGroupPage);
            menuToggle = parentView.findViewById(R.id.tbMenu);
            menuToggle.setOnClickListener(new MenuClickListener(this, tag));
            showToggle = parentView.findViewById(R.id.tbShowMenu);
            // The three panels get no listeners of their own.
            menuPanel = parentView.findViewById(R.id.llMenuPanel);

            tipCheckBox = parentView.findViewById(R.id.cbShowTipMenu);
            // The checkbox starts from the event queue's showTips flag; TipMenuCheckListener
            // handles later presses.
            tipCheckBox.setChecked(app.eventQueue.showTips);
            tipCheckBox.setOnClickListener(new TipMenuCheckListener(this, tag));

            AlertDialog.Builder builder = dialog.builder;
            builder.setTitle(resources.getString(R.string.tip_menu_title));
            builder.setView(parentView);
            // Positive and neutral have null labels and are hidden, so only Close is visible.
            builder.setPositiveButton(null, new CancelClickListener(this));
            builder.setNeutralButton(null, new DismissClickListener4(this));
            // Close sits in the negative slot, the only button with a label.
            builder.setNegativeButton(resources.getString(R.string.btn_close), new CloseDialogClickListener(this));
            // The built AlertDialog goes into the wrapper before show() so the wrapper has a
            // dialog to display.
            dialog.dialog = builder.create();
            dialog.show();
            // Run directly, not posted, so the button states are set as soon as the dialog has
            // been shown.
            new RefreshButtonsRunnable(this).run();
        } catch (Exception e) {
            // Any failure while binding, building or showing is logged, not thrown.
            app.logException(tag, e, null);
        }
    }
}
