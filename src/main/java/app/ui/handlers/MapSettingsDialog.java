/*
 * Builds and shows a map settings dialog with four-way member and place display options (none,
 * icon, name, both) and two on/off toggles. The constructor gathers the context, the app and the
 * group colour, then calls showDialog. showDialog builds the styled dialog, wires every toggle and
 * finally calls renderMapOptions, which copies the current flags from app.mapFragment onto the
 * toggles. Each toggle click updates the toggles and calls saveMapOptions, which writes the flags
 * back to app.mapFragment and commits them to app.prefs. The Close button clears the map overlay
 * and refreshes it before dismissing.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import app.log.DateTimeHelper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.torrenia.mobility.levmobility.LevActivityFrag_Map;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class MapSettingsDialog {

	public Context context;
	public Resources resources;
    public Lev_ThisApplication app;
	public DateTimeHelper logger;
	/**
	 * Holds the group colour of the selected group's page, or the icon set's default hue when that
	 * page is null. It stays null when there is no main activity.
	 */
	public Long selectedTabId;
    public AppCompatActivity activity;
    /**
     * Page of the main activity's selected group. It is null when there is no main activity or
     * when that group has no page.
     */
    public GroupPage mainFragment;
    public LinearLayout mapSettingsLayout;
    /**
     * Wrapper holding the builder, the content view and the built dialog; every button handler
     * dismisses through it.
     */
    public StyledAlertDialog settingsDialog;
    /**
     * Close-button label, read in showDialog just before the builder is given it.
     */
    public String closeLabel = null;

    /**
     * First of four mutually exclusive member display toggles; a click on any one checks it and
     * unchecks the other three.
     */
    public ToggleButton membersNoneButton;
	public ToggleButton membersIconButton;
	public ToggleButton membersNameButton;
	public ToggleButton membersBothButton;
	/**
	 * Second group of four mutually exclusive toggles, for how places are shown.
	 */
	public ToggleButton placesNoneButton;
	public ToggleButton placesIconButton;
	public ToggleButton placesNameButton;
	public ToggleButton placesBothButton;
	/**
	 * Independent on/off toggles, each saved as it stands without changing the others.
	 */
	public ToggleButton poorTracksButton;
	public ToggleButton gotoArrowButton;
	
	/**
	 * Builds and shows the dialog at once. Without a main activity, selectedTabId stays null,
	 * and showDialog styles the dialog with the icon set's default hue.
	 */
	public MapSettingsDialog(AppCompatActivity activity) {
	    // The context and resources come from AppContextHolder, while the passed activity is kept
	    // for building the dialog.
	    context = AppContextHolder.appContext;
		resources = context.getResources();
		final String methodTag = "Dialog_Map_Settings".concat(".NEW: ");
		app = (Lev_ThisApplication) context.getApplicationContext();
		logger = app.dateTimeHelper;
        this.activity = activity;
        LevActivity_Main groupView = app.mainActivity;
        if (groupView != null) {
            groupView.restartRefreshTimer();
            mainFragment = groupView.selectedGroup.groupPage;
            // Example: if a group page is selected, its groupColour is used; if groupPage is null,
            // the default hue is boxed into a Long instead.
            selectedTabId = mainFragment != null ? mainFragment.groupColour :
                    Long.valueOf((long) app.iconSet.defaultHue);
        }
        // Any exception from showDialog is logged under methodTag instead of being thrown from the
        // constructor. A failed build therefore leaves a partly set up object.
        try {
            logger.log(String.format("%s %s", methodTag, "version 1.108 last modified 2018-05-25 18:40"));
            showDialog();
        } catch (Exception ex) {
            app.logError(methodTag, ex, null);
        }
	}

    public void showDialog() {
        final String methodTag = "Dialog_Map_Settings".concat(".showDialog: ");
        View layout;
        try {
            // The title puts the map title and the settings label on two lines. The same
            // expression also refreshes context and resources from AppContextHolder.
            String alertTitle = String.format("%s\n%s",
                    (resources = (context = AppContextHolder.appContext).getResources()).getString(R.string.map_title),
                    resources.getString(R.string.menu_settings));
            closeLabel = resources.getString(R.string.btn_close);
            settingsDialog = new StyledAlertDialog(activity, R.layout.dialog_map_settings);
            layout = settingsDialog.contentView;
            AlertDialog.Builder builder = settingsDialog.builder;
            builder.setTitle(alertTitle);
            builder.setView(layout);
            // The positive and negative buttons get a null label, and their handlers only dismiss.
            builder.setPositiveButton(null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					settingsDialog.dismiss();
				}
            });
            builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    settingsDialog.dismiss();
                }
            });
            builder.setNeutralButton(closeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no map fragment, the Close handler only dismisses. Otherwise it sets
                    // mapOverlay to null and calls refreshMapOverlay. By then every toggle click
                    // has already saved its flags into app.mapFragment.
                    LevActivityFrag_Map mapFragment = app.mapFragment;
                    if (mapFragment != null) {
                        LevActivityFrag_Map shownMap = mapFragment.app.mapFragment;
                        shownMap.mapOverlay = null;
                        shownMap.refreshMapOverlay();
                    }
                    settingsDialog.dismiss();
                }
            });
            // The dialog is created from the fully configured builder and then shown. After that,
            // the toggles are looked up in the content view.
            settingsDialog.dialog = builder.create();
            settingsDialog.show();
            mapSettingsLayout = layout.findViewById(R.id.llMapSettings);
            // Styling uses the group colour truncated to int; a null selectedTabId uses the default hue.
            settingsDialog.applyStyle(selectedTabId != null ? selectedTabId.intValue() : app.iconSet.defaultHue);
            membersNoneButton = layout.findViewById(R.id.tbMembersNone);
            membersNoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ToggleButton flips its own state before this handler runs. Forcing it
                    // checked here means a second tap on the chosen option leaves it chosen. The
                    // other three are cleared and all four icons are refreshed before the choice
                    // is saved.
                    membersNoneButton.setChecked(true);
                    membersIconButton.setChecked(false);
                    membersNameButton.setChecked(false);
                    membersBothButton.setChecked(false);
                    app.refreshToggleIcon(membersNoneButton);
                    app.refreshToggleIcon(membersIconButton);
                    app.refreshToggleIcon(membersNameButton);
                    app.refreshToggleIcon(membersBothButton);
                    // Saving on every click means there is no separate confirm step; the choice is
                    // already stored however the dialog is later closed.
                    saveMapOptions();
                }
            });
            membersIconButton = layout.findViewById(R.id.tbMembersIcon);
            membersIconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    membersNoneButton.setChecked(false);
                    membersIconButton.setChecked(true);
                    membersNameButton.setChecked(false);
                    membersBothButton.setChecked(false);
                    app.refreshToggleIcon(membersNoneButton);
                    app.refreshToggleIcon(membersIconButton);
                    app.refreshToggleIcon(membersNameButton);
                    app.refreshToggleIcon(membersBothButton);
                    saveMapOptions();
                }
            });
            membersNameButton = layout.findViewById(R.id.tbMembersName);
            membersNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    membersNoneButton.setChecked(false);
                    membersIconButton.setChecked(false);
                    membersNameButton.setChecked(true);
                    membersBothButton.setChecked(false);
                    app.refreshToggleIcon(membersNoneButton);
                    app.refreshToggleIcon(membersIconButton);
                    app.refreshToggleIcon(membersNameButton);
                    app.refreshToggleIcon(membersBothButton);
                    saveMapOptions();
                }
            });
            membersBothButton = layout.findViewById(R.id.tbMembersBoth);
            membersBothButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    membersNoneButton.setChecked(false);
                    membersIconButton.setChecked(false);
                    membersNameButton.setChecked(false);
                    membersBothButton.setChecked(true);
                    app.refreshToggleIcon(membersNoneButton);
                    app.refreshToggleIcon(membersIconButton);
                    app.refreshToggleIcon(membersNameButton);
                    app.refreshToggleIcon(membersBothButton);
                    saveMapOptions();
                }
            });
            placesNoneButton = layout.findViewById(R.id.tbPlacesNone);
            placesNoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same exclusive pattern as the member toggles, applied to the place toggles.
                    placesNoneButton.setChecked(true);
                    placesIconButton.setChecked(false);
                    placesNameButton.setChecked(false);
                    placesBothButton.setChecked(false);
                    app.refreshToggleIcon(placesNoneButton);
                    app.refreshToggleIcon(placesIconButton);
                    app.refreshToggleIcon(placesNameButton);
                    app.refreshToggleIcon(placesBothButton);
                    saveMapOptions();
                }
            });
            placesIconButton = layout.findViewById(R.id.tbPlacesIcon);
            placesIconButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    placesNoneButton.setChecked(false);
                    placesIconButton.setChecked(true);
                    placesNameButton.setChecked(false);
                    placesBothButton.setChecked(false);
                    app.refreshToggleIcon(placesNoneButton);
                    app.refreshToggleIcon(placesIconButton);
                    app.refreshToggleIcon(placesNameButton);
                    app.refreshToggleIcon(placesBothButton);
                    saveMapOptions();
                }
            });
            placesNameButton = layout.findViewById(R.id.tbPlacesName);
            placesNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    placesNoneButton.setChecked(false);
                    placesIconButton.setChecked(false);
                    placesNameButton.setChecked(true);
                    placesBothButton.setChecked(false);
                    app.refreshToggleIcon(placesNoneButton);
                    app.refreshToggleIcon(placesIconButton);
                    app.refreshToggleIcon(placesNameButton);
                    app.refreshToggleIcon(placesBothButton);
                    saveMapOptions();
                }
            });
            placesBothButton = layout.findViewById(R.id.tbPlacesBoth);
            placesBothButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    placesNoneButton.setChecked(false);
                    placesIconButton.setChecked(false);
                    placesNameButton.setChecked(false);
                    placesBothButton.setChecked(true);
                    app.refreshToggleIcon(placesNoneButton);
                    app.refreshToggleIcon(placesIconButton);
                    app.refreshToggleIcon(placesNameButton);
                    app.refreshToggleIcon(placesBothButton);
                    saveMapOptions();
                }
            });
            poorTracksButton = layout.findViewById(R.id.tbPoorTracks);
            poorTracksButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This toggle keeps the state it flipped to on the click; only its icon is
                    // updated before saving.
                    ToggleButton tb = (ToggleButton) v;
                    app.updateToggleIcon(tb);
                    saveMapOptions();
                }
            });
            gotoArrowButton = layout.findViewById(R.id.tbShowGotoArrow);
            gotoArrowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToggleButton tb = (ToggleButton) v;
                    app.updateToggleIcon(tb);
                    saveMapOptions();
                }
            });
            // Runs last because it sets all ten toggle fields assigned above. If an id is missing
            // from the layout, findViewById returns null, and the NullPointerException ends setup
            // there and is logged below.
            renderMapOptions();
        } catch (Exception ex) {
            app.logError(methodTag, ex, null);
        }
    }

	/**
	 * Copies app.mapFragment's flags onto the toggles without saving anything. If app.mapFragment
	 * is null, the exception reaches showDialog's catch.
	 */
	public void renderMapOptions() {
        final String methodTag = String.format("%s.renderMapOptions: ", "Dialog_Map_Settings");
		// set each toggle button according to the settings
		membersNoneButton.setChecked(app.mapFragment.showMembersNone);
		// The Both flag suppresses the single Icon and Name toggles. Example: showMembersIcon,
		// showMembersName and showMembersBoth all true check only the Both toggle, matching how
		// saveMapOptions sets Icon and Name whenever Both is checked.
		membersIconButton.setChecked(app.mapFragment.showMembersIcon && !app.mapFragment.showMembersBoth);
		membersNameButton.setChecked(app.mapFragment.showMembersName && !app.mapFragment.showMembersBoth);
		membersBothButton.setChecked(app.mapFragment.showMembersBoth);
		
		app.refreshToggleIcon(membersNoneButton);
		app.refreshToggleIcon(membersIconButton);
		app.refreshToggleIcon(membersNameButton);
		app.refreshToggleIcon(membersBothButton);
		
		placesNoneButton.setChecked(app.mapFragment.showPlacesNone);
		placesIconButton.setChecked(app.mapFragment.showPlacesIcon && !app.mapFragment.showPlacesBoth);
		placesNameButton.setChecked(app.mapFragment.showPlacesName && !app.mapFragment.showPlacesBoth);
		placesBothButton.setChecked(app.mapFragment.showPlacesBoth);
		app.refreshToggleIcon(placesNoneButton);
		app.refreshToggleIcon(placesIconButton);
		app.refreshToggleIcon(placesNameButton);
		app.refreshToggleIcon(placesBothButton);
		
		// The two on/off options map one-to-one onto their flags.
		poorTracksButton.setChecked(app.mapFragment.showPoorTracks);
		app.updateToggleIcon(poorTracksButton);
		
		gotoArrowButton.setChecked(app.mapFragment.showGotoArrow);
		app.updateToggleIcon(gotoArrowButton);
	}
		
	/**
	 * Inverse of renderMapOptions. It derives the flags from the toggles, stores them in
	 * app.mapFragment, then persists them to app.prefs under fixed keys, which any reader of those
	 * preferences must use.
	 */
	public void saveMapOptions() {
				
		app.mapFragment.showMembersNone = membersNoneButton.isChecked();
		// Icon is true when either Icon or Both is checked. Example: with Both checked, the flags
		// come out as Icon true, Name true, Both true and None false.
		app.mapFragment.showMembersIcon = (membersIconButton.isChecked() ||
				membersBothButton.isChecked());
		app.mapFragment.showMembersName = (membersNameButton.isChecked() ||
				membersBothButton.isChecked());
		app.mapFragment.showMembersBoth = membersBothButton.isChecked();
		
		app.mapFragment.showPlacesNone = placesNoneButton.isChecked();
		app.mapFragment.showPlacesIcon = (placesIconButton.isChecked() ||
				placesBothButton.isChecked());
		app.mapFragment.showPlacesName = (placesNameButton.isChecked() ||
				placesBothButton.isChecked());
		app.mapFragment.showPlacesBoth = placesBothButton.isChecked();
		
		app.mapFragment.showPoorTracks = poorTracksButton.isChecked();
		app.mapFragment.showGotoArrow = gotoArrowButton.isChecked();
		
		// The preference values are read back from app.mapFragment after the assignments above, so
		// within this method the stored values and the fragment agree.
		SharedPreferences.Editor ed = app.prefs.edit();
		ed.putBoolean("showMapMembersNone", app.mapFragment.showMembersNone);
		ed.putBoolean("showMapMembersIcon", app.mapFragment.showMembersIcon);
		ed.putBoolean("showMapMembersName", app.mapFragment.showMembersName);
		ed.putBoolean("showMapMembersBoth", app.mapFragment.showMembersBoth);

		ed.putBoolean("showMapPlacesNone", app.mapFragment.showPlacesNone);
		ed.putBoolean("showMapPlacesIcon", app.mapFragment.showPlacesIcon);
		ed.putBoolean("showMapPlacesName", app.mapFragment.showPlacesName);
		ed.putBoolean("showMapPlacesBoth", app.mapFragment.showPlacesBoth);

		ed.putBoolean("showPoorTracks", app.mapFragment.showPoorTracks);
		ed.putBoolean("showGotoArrow", app.mapFragment.showGotoArrow);
		
		// commit writes the edits to storage synchronously, on the thread of the click handler
		// that called this method.
		ed.commit();
		
	}
	
}
