/*
 * Builds and shows a menu dialog for the place currently selected in the group page's journey
 * section. The constructor takes the story and places sections and the theme colour from the page,
 * picks a fallback icon by a clamped index, then calls showDialog. showDialog inflates the layout,
 * resolves the place's icon and wires toggles for the story, map, map-home, navigation, go-to and
 * edit actions. Most actions end in dismiss(), which clears the selection and re-renders the
 * section's menu buttons before closing the dialog. placesSection.selectedPlace must be set when
 * this is constructed.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.util.ColourApplier;

import com.torrenia.mobility.levmobility.LevActivityFrag_Map;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class SelectedPlaceMenuDialog
{
    /**
     * Wrapper supplying the builder, the created AlertDialog, the content view, the title view and
     * the icon view. A new one is made in each showDialog call.
     */
    public StyledAlertDialog dialog;
    public AppCompatActivity parent;
    public GroupLayoutController.DetailSection storySection;
    public GroupLayoutController.JourneySection placesSection;
    public GroupPage page = null;
    public Lev_ThisApplication app;
    public TextView promptText;
    public LinearLayout menuLayout;
    /**
     * Same view as menuLayout. The story action is posted to it.
     */
    public View rootView;
    /**
     * Group colour copied from the page and passed to ColourApplier to theme the dialog. It stays
     * null when there is no main activity.
     */
    public Long themeId;
    /**
     * The place's own drawable resource, or the geofence fallback. It is set as the dialog's title
     * icon.
     */
    public Drawable placeIcon = null;
    /**
     * Entry from the app icon set at the place's clamped iconIndex. It is drawn as the icon view's
     * background.
     */
    public Drawable defaultIcon;
    public Context context;
    public Resources resources;
    public LinearLayout placeLayout;
    public ToggleButton placeToggle;
    public ToggleButton storyToggle;
    public ToggleButton editPlaceToggle;
    public ToggleButton mapToggle;
    public ToggleButton homeToggle;
    public ToggleButton navigationToggle;
    public ToggleButton gotoToggle;
    public DateTimeHelper logger;

    /**
     * Builds its state and shows the dialog right away, so no separate show call is needed.
     */
    public SelectedPlaceMenuDialog(AppCompatActivity myParent, GroupPage myPage)
    {
        String tag = "Dialog_SelectedPlaceMenu".concat(".NEW: ");
        context = AppContextHolder.appContext;
        resources = context.getResources();
        app = (Lev_ThisApplication) context.getApplicationContext();
        logger = app.dateTimeHelper;
        parent = myParent;
        page = myPage;
        // The section and theme lookups happen only when a main activity exists. Otherwise
        // storySection, placesSection and themeId stay null.
        if(app.mainActivity != null) {
            app.mainActivity.restartRefreshTimer();
            LevActivity_Main.MobilityGroup myGroup = page.myGroup;
            GroupLayoutController controller = page.groupController;
            storySection      = controller.storySection;
            placesSection     = controller.placesSection;
            logger.log(tag.concat("myGSS.gp.GroupLabel = ").concat(storySection.host.groupLabel));
            logger.log(tag.concat("MyGroupPage.MyThemeName = ").concat(page.themeName));
            String themeName = page.themeName;
            themeId = page.groupColour;
        }
        int idx;
        try {
            // Worked cases: a null iconIndex gives 0 and -3 gives 0. With five drawables, 7 gives
            // 0 and 2 gives 2. The array access below therefore stays in range.
            idx = placesSection.selectedPlace.iconIndex == null ? 0 : placesSection.selectedPlace.iconIndex.intValue();
            if(idx < 0) {
                idx = 0;
            }
            Drawable[] placesIconDrawables = app.iconSet.iconDrawables;
            if(idx >= placesIconDrawables.length) {
                idx = 0;
            }
            defaultIcon = placesIconDrawables[idx];
            logger.log(String.format("%s %s", tag, "version 1.70 last modified 2017-05-24 14:55"));
            // showDialog is inside the try, so a failure while building the dialog is logged under
            // tag instead of reaching the caller.
            showDialog();
        }
        catch (Exception ex ) {
            app.logException(tag, ex, null);
        }
    }

    /**
     * Reads placesSection.selectedPlace several times, so it must stay non-null for the whole
     * call.
     */
    public void showDialog()
    {
        String tag = "Dialog_SelectedPlaceMenu".concat(".showDialog: ");
        context = AppContextHolder.appContext;
        resources = context.getResources();
        String label = placesSection.selectedPlace.placeName;
        String iconKey = placesSection.selectedPlace.placeIconKey;
        // Tag used only when logging a failed icon lookup.
        String iconTag = String.format("%s.getPlaceIconDrawable: ", "TabPageGroup");
        // use the place's own drawable resource when it exists, else the default geofence icon
        Drawable drawable = null;
        boolean found = false;
        if(iconKey != null) {
            try {
                if(iconKey.length() != 0) {
                    // getIdentifier returns 0 when the app package has no drawable of that name,
                    // which leaves found false.
                    int identifier = page.resources.getIdentifier(iconKey, "drawable", page.app.packageName);
                    if(identifier > 0) {
                        drawable = ResourcesCompat.getDrawable(page.resources, identifier, null);
                        found = true;
                    }
                }
            }
            catch(Exception ex) {
                page.app.logException(iconTag, ex, null);
            }
        }
        // The geofence fallback covers a null key, an empty key, an unknown name and a lookup that
        // threw.
        if(!found) {
            drawable = ResourcesCompat.getDrawable(page.resources, R.drawable.map_geofence_32, null);
        }
        placeIcon = drawable;
        String closeText = resources.getString(R.string.btn_close);
        dialog = new StyledAlertDialog(parent, R.layout.dialog_selected_place_menu);
        View dialogContentView = dialog.contentView;
        AlertDialog.Builder builder = dialog.builder;
        builder.setTitle(label);
        builder.setView(dialogContentView);
        DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dismiss();
            }
        };
        // The positive and negative buttons get null text, so AlertDialog does not show them and
        // only the neutral Close button appears. All three listeners call dismiss(), so the
        // selection is cleared whichever one fires.
        builder.setPositiveButton(null, closeListener);
        DialogInterface.OnClickListener noneListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dismiss();
            }
        };
        builder.setNegativeButton(null, noneListener);
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dismiss();
            }
        };
        builder.setNeutralButton(closeText, cancelListener);
        dialog.dialog = builder.create();
        dialog.show();
        menuLayout = (LinearLayout) dialogContentView.findViewById(R.id.llSelectedPlaceMenu);
        rootView = menuLayout;
        ColourApplier.apply(themeId, dialog);
        // The title is centred when there is no icon, and left-aligned next to the icon otherwise.
        dialog.titleView.setGravity(placeIcon == null ? Gravity.CENTER : Gravity.CENTER_VERTICAL | Gravity.LEFT);
        dialog.dialog.setIcon(placeIcon);
        // The title icon shows placeIcon, while the icon view's background shows defaultIcon,
        // centred without scaling. requestLayout and invalidate make the view take up the new
        // background and scale type.
        app.setViewBackground(dialog.icon, defaultIcon);
        dialog.icon.setScaleType(ImageView.ScaleType.CENTER);
        dialog.icon.requestLayout();
        dialog.icon.invalidate();

        // The place row is labelled and wired, then hidden together with its layout, so this menu
        // does not display it.
        placeLayout = (LinearLayout) dialogContentView.findViewById(R.id.llPlace);
        placeLayout.setVisibility(View.VISIBLE);
        placeToggle = (ToggleButton) dialogContentView.findViewById(R.id.tbPlace);
        page.setIconDrawable(placeToggle, app.iconSet.defaultDrawable);
        label = placesSection.selectedPlace.placeName;
        placeToggle.setTextOn(label);
        placeToggle.setTextOff(label);
        placeToggle.setText(label);
        placeToggle.setChecked(false);
        placeToggle.setTag(null);
        // Tagging the layout with its toggle lets code that holds the layout reach the toggle.
        placeLayout.setTag(placeToggle);
        placeToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LocalDatabase.GroupPlacesTable.PlaceRow pInfo = (LocalDatabase.GroupPlacesTable.PlaceRow) ((ToggleButton)v).getTag();
                placeToggle.setChecked(false);
                placeToggle.setTag(null);
                // Same reset as dismiss(), except that the dialog stays open.
                placesSection.showDetail(0L, false);
                placesSection.selectedPlace = null;
                placesSection.renderMenuButtons();
            }
        });
        placeToggle.setVisibility(View.GONE);
        placeLayout.setVisibility(View.GONE);

        storyToggle = (ToggleButton) dialogContentView.findViewById(R.id.tbPlaceStory);
        storyToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                app.logUiAction(tag, "pressed tbPlaceStory", ActionLog.sourceScreen, R.id.tbPlaceStory);
                ToggleButton storyToggle = (ToggleButton) v;
                storyToggle.setChecked(false);
                // The place's id, name and icon key are copied to the story section before
                // dismiss() runs, because dismiss() sets selectedPlace to null.
                storySection.placeId = placesSection.selectedPlace.placeId;
                storySection.placeName = placesSection.selectedPlace.placeName;
                storySection.placeIconKey = placesSection.selectedPlace.placeIconKey;
                // Posted to rootView's UI queue, so the section work runs after this click
                // handler, and the dismiss below it, have returned.
                rootView.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        GroupLayoutController.DetailSection detail = storySection;
                        // Order: close the other sections, check eventType115Button, collect the
                        // filter types from the toggles, resync the toggles, prepare the story
                        // filters, then open the section.
                        page.groupController.closeOtherSections();
                        storySection.eventType115Button.setChecked(true);
                        detail.collectFilterEventTypes();
                        detail.syncFilterToggles();
                        detail.prepareStoryEventFilters();
                        detail.openSection();
                    }
                });
                dismiss();
            }
        });

        mapToggle = (ToggleButton) dialogContentView.findViewById(R.id.tbPlacesMap);
        mapToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                app.logUiAction(tag, "pressed tbPlacesMap", ActionLog.sourceScreen, R.id.tbPlacesMap);
                ((ToggleButton)v).setChecked(false);
                // The map activity starts in MobilityGroup mode, with ShowPlace added only when a
                // place is selected.
                Intent intent = new Intent(context, LevActivityFrag_Map.class);
                intent.putExtra("MapMode", "MobilityGroup");
                if(placesSection.selectedPlace != null) {
                    intent.putExtra("ShowPlace", "ShowPlace");
                }
                LevActivity_Main main = app.mainActivity;
                // This action does not call dismiss(), so the menu and the selection stay in place
                // while the map opens.
                main.application.mainActivity.startActivity(intent);
            }
        });

        homeToggle = (ToggleButton) dialogContentView.findViewById(R.id.tbPlacesMapHome);
        homeToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                app.logUiAction(tag, "pressed tbPlacesMapHome", ActionLog.sourceScreen, R.id.tbPlacesMapHome);
                ToggleButton ToggleButton = (ToggleButton) v;
                ToggleButton.setChecked(false);
                if(placesSection.selectedPlace != null) {
                    // Makes the selected place the map home, then sets the toggle's check state
                    // from whether the two ids now match.
                    placesSection.setMapHomePlace(placesSection.selectedPlaceId);
                }
                // Ids are compared with longValue(), so equal values match even when the Long
                // objects differ. For example, 42 and 42 check the toggle, while 42 and 7 uncheck
                // it. Both ids must be non-null.
                homeToggle.setChecked(placesSection.selectedPlaceId.longValue() == placesSection.mapHomePlaceId.longValue());
            }
        });
        // The initial state uses the same comparison, so the toggle opens checked when the
        // selected place is already the map home.
        homeToggle.setChecked(placesSection.selectedPlaceId.longValue() == placesSection.mapHomePlaceId.longValue());

        navigationToggle = (ToggleButton) dialogContentView.findViewById(R.id.tbPlacesNavigation);
        navigationToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                app.logUiAction(tag, "pressed tbPlacesNavigation", ActionLog.sourceScreen, R.id.tbPlacesNavigation);
                ToggleButton ToggleButton = (ToggleButton) v;
                ToggleButton.setChecked(false);
                // Navigation runs before dismiss(), which would otherwise clear selectedPlace
                // first.
                placesSection.navigateToPlace();
                dismiss();
            }
        });

        gotoToggle= (ToggleButton) dialogContentView.findViewById(R.id.tbPlacesGoto);
        gotoToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                app.logUiAction(tag, "pressed tbPlacesGoto", ActionLog.sourceScreen, R.id.tbPlacesGoto);
                ToggleButton ToggleButton = (ToggleButton) v;
                ToggleButton.setChecked(false);
                LocalDatabase.GroupPlacesTable.PlaceRow p = placesSection.selectedPlace;
                // With no selected place, no dialog opens, but the menu still closes.
                if(p != null) {
                    new GotoPlaceDialog(p, app.mainActivity.selectedGroup, app.mainActivity);
                }
                dismiss();
            }
        });

        editPlaceToggle = (ToggleButton) dialogContentView.findViewById(R.id.tbPlacesEditPlace);
        editPlaceToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                app.logUiAction(tag, "pressed tbPlacesEditPlace", ActionLog.sourceScreen, R.id.tbPlacesEditPlace);
                ToggleButton ToggleButton = (ToggleButton) v;
                ToggleButton.setChecked(false);
                LocalDatabase.GroupPlacesTable.PlaceRow p = placesSection.selectedPlace;
                if(p != null) {
                    // EditPlaceDialog receives the place both as its unboxed id and as the row
                    // itself.
                    new EditPlaceDialog(app.mainActivity.selectedGroup, null, p.placeId.longValue(), placesSection.selectedPlace, app.mainActivity);
                }
                dismiss();
            }
        });

        promptText = (TextView) dialogContentView.findViewById(R.id.txtPrompt);
        label = placesSection.selectedPlace.placeName;
        // The prompt is filled in but left hidden.
        promptText.setText("Selected place menu for:\nPlaceLabel: " + label);
        promptText.setVisibility(View.GONE);
    }

    /**
     * Requires showDialog to have run, since it uses placeToggle and dialog. The toggle reset,
     * detail reset, cleared selection and re-rendered buttons all happen before the dialog closes.
     */
    public void dismiss()
    {
        placeToggle.setChecked(false);
        placeToggle.setTag(null);
        // back out with no selection
       	placesSection.showDetail(0L, false);
        placesSection.selectedPlace = null;
        placesSection.renderMenuButtons();
        dialog.dismiss();
    }
}
