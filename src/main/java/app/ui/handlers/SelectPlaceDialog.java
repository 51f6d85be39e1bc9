/*
 * Shows a place-icon picker for one group. The constructor records the place, group, callback and
 * parent context, works out the dialog colour, then calls showDialog. showDialog builds a styled
 * alert with a Close neutral button and an unlabelled positive button; that button's own handler
 * writes the chosen icon name into the place and dismisses. It queries the group's enabled places
 * in label order and hands the cursor to a posted runnable that fills the grid. When there are
 * none, it shows a prompt and posts a refresh instead. renderIconFields sets the buttons' enable
 * state while building and again when saving.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.gridlayout.widget.GridLayout;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.util.ColourApplier;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class SelectPlaceDialog {
  public Context context;
  public Resources resources;
  public StyledAlertDialog dialog;
  public LinearLayout placeLayout;
  public GridLayout placeGrid;
  public TextView promptText;
  public TextView errorText;
  public String closeLabel = null;
  public View view;
  public LevActivity_Main.MobilityGroup group = null;
  public Long groupId;
  public Context parentContext;
  public LocalDatabase.GroupPlacesTable.PlaceRow place;
  public Lev_ThisApplication app;
  public  DateTimeHelper logger;
  public Runnable onDone;
  public GroupPage groupInfo;
  public Long iconIndex = 0L;
  public String iconName = null;

  /**
   * No dialog is shown when the parent context is null. Exceptions from showDialog are logged
   * rather than thrown.
   */
  public SelectPlaceDialog(final LocalDatabase.GroupPlacesTable.PlaceRow thisPlace,
                           LevActivity_Main.MobilityGroup thisGroup,
                           final Runnable whenDone,
                           Context thisParent) {

    final String dialogName = "Dialog_SelectPlace";
    final String methodName = String.format("%s%s", dialogName, ".NEW: ");

    this.context = AppContextHolder.appContext;
    this.resources = this.context.getResources();
    this.app = (Lev_ThisApplication)this.context.getApplicationContext();
    this.logger = this.app.dateTimeHelper;

    this.group = thisGroup;
    this.place = thisPlace;
    this.onDone = whenDone;
    this.parentContext = thisParent;

    if (this.parentContext == null) {
      this.logger.log(String.format("%s Parent activity is null", methodName));
      return;
    }

    // groupId receives a colour value: the group settings' colour, or the icon set's default hue
    // when there are no settings. It stays null when the main activity is absent, and is later
    // passed to ColourApplier.
    LevActivity_Main ma = this.app.mainActivity;
    if (ma != null) {
      ma.restartRefreshTimer();
      this.groupInfo = this.group.settings;
      if (this.groupInfo != null) {
        this.groupId = this.groupInfo.groupColour;
      } else {
        String hueLabel = this.app.iconSet.defaultHueLabel;
        this.groupId = (long) this.app.iconSet.defaultHue;
      }
    }

    try {
      this.logger.log(String.format("%s %s", methodName, "version 1.138 last modified 2021-02-01 16:07"));
      this.showDialog();
      return;
    } catch (Exception e)  {
      this.app.logError(methodName, e, null);
    }
  }

  public final void showDialog() {

    String dialogName = "Dialog_SelectPlace";
    String methodName = String.format("%s%s", dialogName, ".showDialog: ");

    this.context = AppContextHolder.appContext;
    this.resources = this.context.getResources();
    this.closeLabel = this.resources.getString(R.string.btn_close);

    // A place's stored icon name and index are carried in as the starting selection. Without a
    // place the index stays 0, and a null name falls back to the first place icon name.
    if (this.place != null) {
      this.iconName = this.place.iconName; // in case previously selected
      this.iconIndex = (long) this.place.iconIndex;
    }

    if (this.iconIndex == null) {
      this.logger.log(methodName.concat("SelectPlaceIconIndex == null, setting to 0"));
      this.iconIndex = 0L;
    }

    if (this.iconName == null) {
      this.iconName = this.app.iconSet.placeIconNames[0];
    }

    this.dialog = new StyledAlertDialog(this.parentContext, R.layout.dialog_select_place);
    View v = this.dialog.contentView;
    AlertDialog.Builder builder = this.dialog.builder;
    builder.setTitle(this.resources.getString(R.string.places_select_place));
    builder.setView(v);

    // The positive button gets no builder listener. Its handler is attached directly to the button
    // after show, and that handler dismisses the dialog itself.
    builder.setPositiveButton(null, null);

   builder.setNegativeButton(null, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface arg0, int arg1) {
        // no op
      }
    });

    // Close logs the action, dismisses, drops the wrapper reference and requests garbage
    // collection; any exception is logged.
    builder.setNeutralButton(this.closeLabel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface arg0, int arg1) {
        final String methodName = String.format("%s.CloseClick: ", dialogName);
        try {
          app.logAction(methodName, "action CloseClick", ActionLog.TYPE_CLICK);
          logger.log(methodName);
          dialog.dismiss();
          dialog = null;
          logger.log(methodName.concat("calling Runtime.getRuntime().gc()"));
          Runtime.getRuntime().gc();
        } catch (Exception e) {
          app.logError(methodName, e, null);
        }
      }
    });

    this.dialog.dialog = builder.create();
    this.dialog.show();

    // placeLayout also becomes view, which the database step below uses to post its runnables.
    this.view = this.placeLayout = v.findViewById(R.id.llSelectPlace);

    ColourApplier.applyColour(this.groupId, this.dialog);

    this.dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              final String methodName = String.format("%s.SaveClick: ", dialogName);
              try {
                app.logAction(methodName, "action SaveClick", ActionLog.TYPE_CLICK);

                // renderIconFields runs before the values are logged and saved. A failure there is
                // logged under its own name and does not stop the save.
                String applyName = String.format("%s.ApplyFieldChanges: ", dialogName);
                try {
                  renderIconFields();
                } catch (Exception e) {
                  app.logError(applyName, e, null);
                }

                logger.log(String.format("%s:SelectPlaceIconName == %s", methodName, ((iconName == null) ? "null" : iconName)));
                if (iconIndex == null) {
                  logger.log(String.format("%s:SelectPlaceIconIndex == null", methodName));
                } else {
                  logger.log(String.format("%s:SelectPlaceIconIndex == %d", methodName, iconIndex));
                }

                // Only the icon name is written back to the place; iconIndex is logged but not
                // stored.
                if (place != null) {
                  place.iconName = iconName;
                }
                dialog.dismiss();
                dialog = null;
                logger.log(methodName.concat("calling Runtime.getRuntime().gc()"));
                Runtime.getRuntime().gc();

              } catch (Exception e) {
                app.logError(methodName, e, null);
              }
            }
          });

    this.errorText = (TextView)v.findViewById(R.id.txtError);
    this.errorText.setVisibility(View.GONE);

    this.promptText = (TextView)v.findViewById(R.id.tvSelectPlacesPrompt);
    this.promptText.setVisibility(View.GONE);

    this.placeGrid = (GridLayout)v.findViewById(R.id.gridSelectPlace);
    this.placeGrid.setVisibility(View.GONE);

    // The column count comes from the group controller only when settings exist; otherwise the
    // layout's own count stays.
    if (this.groupInfo != null) {
      this.placeGrid.setColumnCount(this.groupInfo.groupController.gridColumns);
    }

    final String relationName = String.format("%s.PopulateMyGroupPlaces_FromLocal: ", dialogName);
    Cursor curPlace = null;
    try {
      logger.log(relationName.concat("Start"));
      if (this.view == null) {
        logger.log(relationName.concat("vroot == null"));
      } else {
        // Selects the group's places that are not disabled, sorted by label; the group id is
        // narrowed to int for the format.
        String sqlPlaces = String.format("RegGroupID=%d AND NOT PlaceDisabled", this.group.groupId.intValue());
        curPlace = this.app.localDatabase.groupPlaces.query(sqlPlaces, "PlaceLabel ASC", null);
        if (this.app.localDatabase.groupPlaces == null) {
          logger.log(relationName.concat("LTA.LD.GroupPlaces == null"));
        } else {
          curPlace.moveToFirst();
          int nPlaceCols = curPlace.getColumnCount();
          int nPlaces = curPlace.getCount();
          logger.log(String.format(this.app.locale, "%s GroupPlaces: ncols=%d, nrows=%d", relationName, nPlaceCols, nPlaces));

          // With no places, the prompt asks the user to add some and a ViewRootRefreshRunnable is
          // posted to clear any drawn icons. The cursor is closed here.
          if (nPlaces <= 0) {
            this.promptText.setVisibility(View.VISIBLE);
            this.promptText.setText(this.resources.getString(R.string.places_add_some_places));

            // Remove any rendered Place icons
            String relationName2 = String.format("%s.RemoveRenederedGroupPlaces: ", dialogName);
            this.view.post(new ViewRootRefreshRunnable(this, relationName2));
            curPlace.close();
            curPlace = null;
          } else {
            // Ownership of the cursor passes to PlaceGridRunnable, which runs later on the UI
            // thread. Clearing the local reference keeps the catch block from closing it.
            this.view.post(new PlaceGridRunnable(this, relationName, nPlaces, curPlace, this.app.localDatabase.groupPlaces));
            curPlace = null;
          }
        }
      }
    } catch (Exception e) {
      this.app.logError(relationName, e, null);
      // On failure the cursor is closed only while this method still owns it, meaning it has not
      // been handed off or already closed.
      if (curPlace != null) {
        curPlace.close();
      }
    }

    this.renderIconFields();
    this.dialog.show();
  }

  /**
   * Enables the positive button and disables the negative one; the icon name and index are left
   * unchanged.
   */
  public final void renderIconFields() {
    String relationName = String.format("%s.renderSelectPlaceIconFields: ", "Dialog_SelectPlace");

    this.dialog.positiveButton.setEnabled(true);
    this.dialog.negativeButton.setEnabled(false);
  }
}
