package app.ui.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;

/**
 * Holds tip menu state: the toggles, the selected member and the filter target. The constructor
 * only loads context, resources, app and logger, logs a version line and registers itself. Views
 * and toggles stay null until they are assigned.
 */
public class TipMenuState {
    public Context context;
    public Resources resources;
    public DateTimeHelper log;

    public LinearLayout menuLayout;
    public LinearLayout detailLayout;

    public TextView menuTitle;
    public TextView headerText;
    public CheckBox tipCheckBox;

    public StyledAlertDialog dialog;

    public View parentView;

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
}
