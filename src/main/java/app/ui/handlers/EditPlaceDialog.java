/*
 * Shows and drives a dialog that creates or edits one place of a group, covering its label, name,
 * coordinates, radius, icon and colour. The constructor starts editedPlace from
 * originalPlace.clone() and calls showDialog, which builds the view, wires every button and fills
 * the fields. Each EditText keeps a snapshot of its own text in its tag. applyFieldChanges takes
 * that snapshot, parses the fields into editedPlace, then re-renders the fields from the tags.
 * Save validates the fields and runs SaveTask, which writes through DbOperations in the background
 * and refreshes the local place list. Delete asks for confirmation in a YesNoDialog and then runs
 * the same task with delete wording.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.util.ColourApplier;
import app.log.ActionLog;
import app.log.DateTimeHelper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.model.LatLng;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

public class EditPlaceDialog
{
	
		/**
		 * Prefix for the procName strings that each method passes to the logger and to
		 * app.logError.
		 */
		private static final String Dialog_EditPlace_ClassName = "Dialog_EditPlace";

		public Context context;
		public Resources resources;
		public DateTimeHelper logger;
		public Lev_ThisApplication app;
		public DbOperations db = null;

		public StyledAlertDialog dialog;
		public LinearLayout editPlaceLayout;
		
		public String saveLabel = null;
		public String deleteLabel = null;
		public String closeLabel = null;

		public TextView errorText;
		public TextView promptText;
		public ProgressBar progressBar;

		public TextView placeIdText;
		public TableLayout editTable;

		public TextView moreText;
		public TextView lessText;
			
		public TextView memberText;
		public TableLayout alertsTable;
		
		public TableRow placeNameRow;
		public TableRow midRadiusRow;
		public TableRow wifiSidRow;
		public TableRow latitudeRow;
		public TableRow longitudeRow;
		public TableRow placeTypeRow;
		
		public EditText labelField;
		public EditText placeNameField;
		public EditText placeTypeField;
		public EditText latitudeField;
		public EditText longitudeField;
		public EditText midRadiusField;
		public EditText wifiSidField;
		
		public TextView wifiSidLabel;
		public TextView placeTypeLabel;
		
		public ImageView placeIconImage;
		public ToggleButton placeIconToggle;
		public ToggleButton colourToggle;
		public ToggleButton keyboardToggle;

		/**
		 * Group record that owns the place. Save reads its groupId, the delete prompt shows its
		 * groupName, and the icon chooser receives it.
		 */
		public LevActivity_Main.MobilityGroup host = null;
		/**
		 * Despite its name, this holds a colour value: the page's groupColour, or the icon set's
		 * default hue. It is only passed to ColourApplier.applyGroupColour, and it stays null when
		 * no main activity exists.
		 */
		public Long groupId;
		/**
		 * Null for a new place. renderFields uses it to choose the title and whether Delete is
		 * enabled, and both Save and Delete copy it into editPlaceId before SaveTask runs.
		 */
		public Long originalPlaceId = null;
		/**
		 * The place id and label that SaveTask sends to insertOrUpdateGroupPlace. They are set
		 * just before the task starts: the edited label on Save, null on Delete.
		 */
		public Long editPlaceId;
		public String placeLabel;
		public LocalDatabase.MemberTable.MemberRow member;
		public GroupPage mainState;
		
		public boolean moreExpanded = false;
		/**
		 * Parallel to colourIcons, which the constructor builds in the same green, blue, orange,
		 * red order. The integer in colourToggle's tag indexes both arrays.
		 */
		public String [] colourNames = {"green","blue","orange","red",};
		public Drawable[] colourIcons;

		/**
		 * Source values for the edit. Close reads its latitude and longitude to recenter the map,
		 * while all edits go into editedPlace.
		 */
		public LocalDatabase.GroupPlacesTable.PlaceRow originalPlace;
		public LocalDatabase.GroupPlacesTable.PlaceRow editedPlace;

		/**
		 * Shared by all seven EditTexts. Whenever one loses focus, its text is pushed into
		 * editedPlace through applyFieldChanges.
		 */
		public View.OnFocusChangeListener focusListener;

		public AppCompatActivity hostActivity;
		
		//
		// Constructor
		//
		
		public EditPlaceDialog (
			LevActivity_Main.MobilityGroup hostGroupRecord, // the record of the group in which this place resides
			LocalDatabase.MemberTable.MemberRow memberRecord, // member to alert on, null for any member
			Long placeId, // if null, a new place
			LocalDatabase.GroupPlacesTable.PlaceRow originalPlaceRecord, // existing place, or start defaults for a new place
			AppCompatActivity HostActivity)
		{
			// Constructor for class EditPlaceDialog, creates and displays an EditPlaceDialog to edit a place.
			
			focusListener = new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View paramView, boolean gotFocus) {
						// Uses the view's resource entry name, so each log line shows which field
						// lost focus.
						String procName = String.format("%s.%s.onFocusChange: ",Dialog_EditPlace_ClassName,context.getResources().getResourceEntryName(paramView.getId()));
						if (!gotFocus) {
							logger.log(procName+"Lost focus");
							applyFieldChanges();
						}
					}
				}
			;
				
			// The fields are filled before showDialog runs, because showDialog and its listeners
			// read app, resources and logger.
			context = AppContextHolder.appContext;
			resources = context.getResources();
			app = (Lev_ThisApplication)context.getApplicationContext();
			logger = app.dateTimeHelper;
			
			// This dialog registers itself as the application's editPlaceDialog.
			app.editPlaceDialog = this;
			host = hostGroupRecord;
			member = memberRecord;
			originalPlaceId = placeId;
			originalPlace = originalPlaceRecord;
			// The original place must be non-null even for a new place, since it supplies the
			// starting defaults through clone().
			editedPlace = originalPlace.clone();
			hostActivity = HostActivity;
			ImageHelper iconSet = app.iconSet;
			// Indices 0 to 3 here must line up with colourNames, because applyFieldChanges maps
			// the same index into both arrays.
			colourIcons = new Drawable [] { 
					iconSet.tileGreen,
					iconSet.tileBlue,
					iconSet.tileOrange,
					iconSet.tileRed
			};
			// groupId is only assigned here. Without a main activity it stays null and is passed
			// to applyGroupColour that way.
			if (app.mainActivity != null)
			{
				this.mainState = host.page;
				groupId = (this.mainState!=null)
						? this.mainState.groupColour
						: Long.valueOf(iconSet.defaultHue);
			}

			String procName = Dialog_EditPlace_ClassName+".NEW: ";
			try {
				logger.log(String.format("%s %s", procName, "version 1.65 last modified 2017-02-21 12:45"));
				db = new DbOperations(app.config,app);
				// Any exception while building the dialog is logged here and not rethrown, so the
				// constructor still returns normally.
				showDialog();
			}
			catch (Exception ex) {
				app.logError(procName, ex, null);
			}
		}
		
		//
		// Local routines
		//

		public final void applyFieldChanges()
		{
			String procName = String.format("%s.ApplyFieldChanges: ",Dialog_EditPlace_ClassName);
			try {
				// Must run first: renderFields(false) at the end writes each field's text back
				// from its tag, so a stale tag would overwrite what the user just typed.
				rememberFields();
				editedPlace.groupId = (long)host.groupId.intValue();
				editedPlace.label = labelField.getText().toString();
				editedPlace.name = placeNameField.getText().toString();
				editedPlace.type = placeTypeField.getText().toString();
				// String.format in showDialog follows the default locale, so a field may hold a
				// decimal comma. For example, "51,500000" becomes "51.500000" before parsing. Any
				// parse failure jumps to the catch, leaving editedPlace partly updated and
				// renderFields not called.
				editedPlace.latitude = Double.parseDouble(latitudeField.getText().toString().replace(",","."));
				editedPlace.longitude = Double.parseDouble(longitudeField.getText().toString().replace(",","."));
				// The radius must be a whole number, the same rule validateFields applies. The
				// band is fixed at 75 either side: a radius of 200 gives radiusMin 125 and
				// radiusMax 275.
				editedPlace.midRadius = (double)Integer.parseInt(midRadiusField.getText().toString());
				editedPlace.radiusMin = editedPlace.midRadius - 75D;
				editedPlace.radiusMax = editedPlace.midRadius + 75D;
				editedPlace.wifiSsid = wifiSidField.getText().toString();
				editedPlace.wifiSsidSaved = wifiSidField.getText().toString();
				editedPlace.placeTypeSaved = placeTypeField.getText().toString();
				editedPlace.icon = (String)placeIconToggle.getTag();
				// colourToggle's tag is an Integer index. Any value outside 0 to 3 falls back to
				// 0, which is green.
				int colorIndex = (Integer)colourToggle.getTag();
				if (colorIndex < 0) colorIndex = 0;
				if (colorIndex >= colourNames.length) colorIndex = 0;
				editedPlace.colourName = colourNames[colorIndex];
				editedPlace.colourIndex = (long)colorIndex;
				renderFields(false);
			}
			catch (Exception ex) {
				app.logError(procName, ex, null);
			}
		}
		
		//
		// Toolbox subroutines
		//

		public final void rememberFields()
		{
			String procName = String.format("%s.RememberFields: ",Dialog_EditPlace_ClassName);
			try {
				labelField.setTag(labelField.getText().toString());
				placeNameField.setTag(placeNameField.getText().toString());
				placeTypeField.setTag(placeTypeField.getText().toString());
				latitudeField.setTag(latitudeField.getText().toString());
				longitudeField.setTag(longitudeField.getText().toString());
				midRadiusField.setTag(midRadiusField.getText().toString());
				wifiSidField.setTag(wifiSidField.getText().toString());
			}
			catch (Exception ex) {
				app.logError(procName, ex, null);
			}
		}

		/**
		 * With redrawAll true, it also sets the icon, the title, the place-id text and the alerts
		 * table. With false, it only refreshes the member text, row visibility, field text and
		 * enabled states.
		 */
		public final void renderFields(boolean redrawAll)
		{
			String procName = String.format("%s.renderEditPlaceFields: ",Dialog_EditPlace_ClassName);
			
			if (redrawAll)
			{
				try {
					String theIcon = (String)placeIconToggle.getTag();
					// When no icon name is set yet, a fixed default is stored in the tag so that
					// applyFieldChanges later copies it into editedPlace.
					if (theIcon==null) {
						theIcon = "map_geofence_32";
						placeIconToggle.setTag(theIcon);
					}
					setLeftDrawable(placeIconToggle,app.iconSet.placeIconDrawable(theIcon));
				}
				catch (Exception ex) {
					app.logError(procName, ex, null);
				}
	
				int placeId = (originalPlaceId!=null) ? originalPlaceId.intValue() : -1;
				// A new place gets the new-place title and an empty id. An existing one shows its
				// id, and placeId stays -1 only in the unused new-place case.
				if (originalPlaceId==null)
				{
					dialog.setTitle(String.format("%s",resources.getString(R.string.map_new_place)));
					placeIdText.setText("");
				}
				else
				{
					dialog.setTitle(String.format("%s",resources.getString(R.string.editplace_title)));
					placeIdText.setText(String.format("%d",placeId));
					}
	
				alertsTable.setVisibility(View.GONE);
			}
			
			String memberInfoString;
			// Without a member, the text says the alert fires for anyone. With a member, the
			// member's name goes on a second line. isUserView only switches between user and
			// member wording.
			if (member == null)
			{
				memberInfoString = resources.getString( 
						app.isUserView
						? R.string.editplace_alert_when_any_user
						: R.string.editplace_alert_when_any_member);
			}
			else
			{
				 memberInfoString = String.format("%s\n%s",
					resources.getString( 
						app.isUserView
						? R.string.editplace_alert_when_user
						: R.string.editplace_alert_when_member),
					member.name);
			}
			memberText.setText(memberInfoString);
			
			// Collapsed shows only name and radius. Expanded also shows latitude and longitude and
			// swaps the More link for Less.
			if (moreExpanded)
			{
				moreText.setVisibility(View.GONE);
				lessText.setVisibility(View.VISIBLE);
				placeNameRow.setVisibility(View.VISIBLE);
				midRadiusRow.setVisibility(View.VISIBLE);
				wifiSidRow.setVisibility(View.VISIBLE);
				latitudeRow.setVisibility(View.VISIBLE);
				longitudeRow.setVisibility(View.VISIBLE);
				}
			else
			{
				moreText.setVisibility(View.VISIBLE);
				lessText.setVisibility(View.GONE);
				placeNameRow.setVisibility(View.VISIBLE);
				midRadiusRow.setVisibility(View.VISIBLE);
				latitudeRow.setVisibility(View.GONE);
				longitudeRow.setVisibility(View.GONE);
			}
			
			// Set after the branch, so the place type and Wi-Fi rows end hidden whichever branch
			// ran.
			placeTypeRow.setVisibility(View.GONE);
			wifiSidRow.setVisibility(View.GONE);
			
			// Restores each field from the tag snapshot taken by rememberFields, which must have
			// run at least once or the cast text is null.
			labelField.setText((String)labelField.getTag());
			placeNameField.setText((String)placeNameField.getTag());
			placeTypeField.setText((String)placeTypeField.getTag());
			latitudeField.setText((String)latitudeField.getTag());
			longitudeField.setText((String)longitudeField.getTag());
			midRadiusField.setText((String)midRadiusField.getTag());
			wifiSidField.setText((String)wifiSidField.getTag());
			
			editTable.setEnabled(true);
			placeIdText.setEnabled(true);
			labelField.setEnabled(true);
			placeNameField.setEnabled(true);
			placeTypeField.setEnabled(true);
			latitudeField.setEnabled(true);
			longitudeField.setEnabled(true);
			midRadiusField.setEnabled(true);
			wifiSidField.setEnabled(true);
			dialog.positiveButton.setEnabled(true);
			// Delete is only offered for an existing place, since originalPlaceId is null for a
			// new one.
			dialog.negativeButton.setEnabled(originalPlaceId!=null);
		}
		
		/**
		 * Builds the dialog. Listeners must be attached before show(), and button-view handlers
		 * after it. Views are looked up next, the fields are filled from editedPlace, and a full
		 * render ends the method.
		 */
		public final void showDialog()
		{
			String procName = Dialog_EditPlace_ClassName+".showDialog: ";
	
			context = AppContextHolder.appContext;
			resources = context.getResources();
	
			String titleString = resources.getString(R.string.editplace_title);
			saveLabel = resources.getString(R.string.btn_save);
			deleteLabel = resources.getString(R.string.btn_delete);
			closeLabel = resources.getString(R.string.btn_close);

			ContextCompat.getColor(context,R.color.green1);
			
			dialog = new StyledAlertDialog(hostActivity,R.layout.dialog_edit_place);
			View dialogLayout = dialog.contentView;
			dialog.builder.setTitle(titleString);
			dialog.builder.setView(dialogLayout);
			// Save and Delete get null builder listeners. Their real handlers are set on
			// positiveButton and negativeButton after show(), once those button views exist.
			dialog.builder.setPositiveButton(saveLabel, null);
			// Called by the negativeButton handler with a null DialogInterface. It only builds and
			// shows the confirmation, and the actual delete waits for deleteRunnable.
			final DialogInterface.OnClickListener deleteListener =
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							String procName = String.format("%s.DeleteClick: ",Dialog_EditPlace_ClassName);
							try {
								app.logAction(procName,"action DeleteClick",ActionLog.GENERAL);
								editPlaceId = originalPlaceId;
								// A null label goes into the task for a delete, whereas Save
								// passes the edited label.
								placeLabel = null;
								// Produces one sentence, for example "<delete text> 42 Home <from
								// text> Family." from the id, the edited label and the group name.
								String confirmMsg = String.format("%s %d %s %s %s.",
										resources.getString(R.string.yesno_delete_place),
										editPlaceId,
										editedPlace.label,
										resources.getString(R.string.yesno_from_group),
										host.groupName
								);
								YesNoDialog confirmDialog = new YesNoDialog(
									resources.getString( app.isUserView ? R.string.yesno_confirm_delete_user : R.string.yesno_confirm_delete_member ),
									null,
									confirmMsg,
									null,
									resources.getString(R.string.btn_delete),
									null,
									resources.getString(R.string.btn_cancel),
									deleteRunnable,
									null,
									cancelRunnable,
									hostActivity,
									null
								);
							}
							catch (Exception ex) {
								app.logError(procName, ex, null);
							}
						}
					}
			;
			dialog.builder.setNegativeButton(deleteLabel, null);
			// Close goes through the builder and calls dismiss itself. Before that it reopens the
			// places section and, if a map exists, recenters it on the original place.
			dialog.builder.setNeutralButton(closeLabel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							String procName = String.format("%s.CloseClick: ",Dialog_EditPlace_ClassName);
							try {
								logger.log(procName);
								app.logAction(procName, "action CloseClick", ActionLog.GENERAL);
								app.mainActivity.selectedGroup.settings.groupController.placesSection.open();
								if (app.mapFragment != null)
								{
									logger.log(
										procName+(	originalPlace==null
													? "MapCenterLocation = MyRC is null"
													: "Setting MapCenterLocation = MyRC"));
									app.mapFragment.mapCenter = new LatLng(	originalPlace.latitude, originalPlace.longitude);
									app.mapFragment.centerTarget = app.mapFragment.originalCenter;
									app.mapFragment.redrawMap();
								}
							}
							catch (Exception ex) {
								app.logError(procName, ex, null);
							}
							// Outside the try, so the dialog is dismissed even when reopening the
							// section or recentering the map throws.
							dialog.dismiss();
						}
					}
			);
			dialog.dialog = dialog.builder.create();
			dialog.show();
			
			editPlaceLayout = (LinearLayout)dialogLayout.findViewById(R.id.llEditPlace);
			ColourApplier.applyGroupColour(groupId,dialog);
			dialog.positiveButton
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						String procName = String.format("%s.SaveClick: ",Dialog_EditPlace_ClassName);
						try {
							// Once a valid save has started, saving stays set and further taps do
							// nothing. An invalid form leaves it false, so the user can correct
							// the form and tap Save again.
							if (!saving) {
								app.logAction(procName, "action SaveClick", ActionLog.GENERAL);
								// Snapshots the fields before validation, because validateFields
								// may fill the name field and applyFieldChanges re-renders from
								// the tags.
								rememberFields();
								boolean validationOK = validateFields();
								if (validationOK)
								{
									saving = true;
									// Save and Delete are hidden for the rest of the dialog's
									// life. onPostExecute keeps them hidden, leaving only Close.
									dialog.positiveButton.setVisibility(View.GONE);
									dialog.negativeButton.setVisibility(View.GONE);
									applyFieldChanges();
									editPlaceId = originalPlaceId;
									placeLabel = editedPlace.label;
									logger.log(String.format("%s:EditPlaceID = %d, EditPlaceLabel = %s", procName, editPlaceId, placeLabel));
									new SaveTask().execute("");
								}
							}
						}
						catch (Exception ex) {
							app.logError(procName, ex, null);
						}
					}
				})
			;
			dialog.negativeButton
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// Reuses the delete listener so the button view and the builder-style
						// listener share one code path.
						deleteListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
					}
				})
			;

			errorText = (TextView)dialogLayout.findViewById(R.id.txtError);
			errorText.setVisibility(View.GONE);

			promptText = (TextView)dialogLayout.findViewById(R.id.txtPrompt);
			promptText.setVisibility(View.GONE);

			progressBar = (ProgressBar)dialogLayout.findViewById(R.id.progressBar);
			progressBar.setVisibility(View.GONE);

			placeIdText = (TextView)dialogLayout.findViewById(R.id.txtPlaceID);
			editTable = (TableLayout)dialogLayout.findViewById(R.id.tlEdit);

			moreText = (TextView)dialogLayout.findViewById(R.id.txtMore);
			moreText
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						// The More and Less links only flip moreExpanded. The rows change when
						// applyFieldChanges reaches renderFields(false).
						moreExpanded = true;
						applyFieldChanges();
					}
				});
			lessText = (TextView)dialogLayout.findViewById(R.id.txtLess);
			lessText
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						moreExpanded = false;
						applyFieldChanges();
					}
				});

			memberText = (TextView)dialogLayout.findViewById(R.id.txtMember);
			
			alertsTable = (TableLayout)dialogLayout.findViewById(R.id.tlAlerts);
			alertsTable.setVisibility(View.GONE);

			placeNameRow = (TableRow)dialogLayout.findViewById(R.id.trPlaceName);
			midRadiusRow = (TableRow)dialogLayout.findViewById(R.id.trMidRadius);
			wifiSidRow = (TableRow)dialogLayout.findViewById(R.id.trWifiSID);
			latitudeRow = (TableRow)dialogLayout.findViewById(R.id.trLatitude);
			longitudeRow = (TableRow)dialogLayout.findViewById(R.id.trLongitude);
			placeTypeRow = (TableRow)dialogLayout.findViewById(R.id.trPlaceType);
			
			labelField = (EditText)dialogLayout.findViewById(R.id.editPlaceLabel);
			placeNameField = (EditText)dialogLayout.findViewById(R.id.editPlaceName);
			placeTypeField = (EditText)dialogLayout.findViewById(R.id.editPlaceType);
			latitudeField = (EditText)dialogLayout.findViewById(R.id.editLatitude);
			longitudeField = (EditText)dialogLayout.findViewById(R.id.editLongitude);
			midRadiusField = (EditText)dialogLayout.findViewById(R.id.editMidRadius);
			wifiSidField = (EditText)dialogLayout.findViewById(R.id.editWifiSID);
			
			// Only in this mode are the Wi-Fi and place-type labels and hints replaced from
			// resources.
			if (app.isBlocked)
			{
				wifiSidLabel = (TextView)dialogLayout.findViewById(R.id.txtWifiSID);
				placeTypeLabel = (TextView)dialogLayout.findViewById(R.id.txtPlaceType);
				wifiSidLabel.setText(resources.getString(R.string.editplace_label_wifi));
				wifiSidField.setHint(resources.getString(R.string.editplace_hint_wifi));
				placeTypeLabel.setText(resources.getString(R.string.editplace_label_placetype));
				placeTypeField.setHint(resources.getString(R.string.editplace_hint_placetype));
			}
		
			labelField.setOnFocusChangeListener(focusListener);
			placeNameField.setOnFocusChangeListener(focusListener);
			placeTypeField.setOnFocusChangeListener(focusListener);
			latitudeField.setOnFocusChangeListener(focusListener);
			longitudeField.setOnFocusChangeListener(focusListener);
			midRadiusField.setOnFocusChangeListener(focusListener);
			wifiSidField.setOnFocusChangeListener(focusListener);
			
			placeIconImage = (ImageView)dialogLayout.findViewById(R.id.imgPlaceIcon);
			// The image view is hidden just below, so the icon chooser is reached through
			// placeIconToggle. Both paths apply the field changes first so that
			// SelectPlaceIconDialog sees the current editedPlace.
			placeIconImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					applyFieldChanges();
					SelectPlaceIconDialog formChooseIcon = new SelectPlaceIconDialog(editedPlace,host,hostActivity);
				}
			});
			placeIconImage.setVisibility(View.GONE);
			
			placeIconToggle = (ToggleButton)dialogLayout.findViewById(R.id.tbPlaceIcon);
			placeIconToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// These toggles act as plain buttons. They are unchecked on every click, so
					// they never stay pressed.
					placeIconToggle.setChecked(false);
					applyFieldChanges();
					SelectPlaceIconDialog formChooseIcon = new SelectPlaceIconDialog(editedPlace,host,hostActivity);
				}
			});
			placeIconToggle.setVisibility(View.VISIBLE);
			
			colourToggle = (ToggleButton)dialogLayout.findViewById(R.id.tbPlaceColour);
			colourToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colourToggle.setChecked(false);
					// Cycles through the four colours. For example, a tag of 3 gives 4, which is
					// not less than colourIcons.length (4), so it wraps to 0. The new index is
					// stored back in the tag before applyFieldChanges copies it into editedPlace.
					int index = (Integer)colourToggle.getTag()+1;
					if (index < 0) index = 0;
					if (index >= colourIcons.length) index = 0;
					setLeftDrawable(colourToggle, colourIcons[index]);
					colourToggle.setTag(index);
					applyFieldChanges();
				}
			});
			colourToggle.setVisibility(View.VISIBLE);
						
			keyboardToggle = (ToggleButton)dialogLayout.findViewById(R.id.tbKeyboard);
			keyboardToggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					keyboardToggle.setChecked(false);
					InputMethodManager imm = (InputMethodManager) app
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The soft keyboard is only toggled when the input method manager reports it
					// is active. The click also hides any error text.
					if (imm.isActive()) {
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					errorText.setVisibility(View.GONE);
					errorText.setVisibility(View.GONE);
				}
			});
			keyboardToggle.setChecked(false);
			keyboardToggle.setVisibility(View.VISIBLE);

			String initProcName = String.format("%s.InitFields: ",Dialog_EditPlace_ClassName);
			try {
				labelField.setText(editedPlace.label);
				placeNameField.setText(editedPlace.name);
				placeTypeField.setText(editedPlace.type);
				// Coordinates are shown with six decimals and the radius as an integer, so a
				// midRadius of 150.0 appears as "150" and passes the whole-number check.
				latitudeField.setText(String.format("%.6f",editedPlace.latitude));
				longitudeField.setText(String.format("%.6f",editedPlace.longitude));
				midRadiusField.setText(String.format("%d",editedPlace.midRadius.intValue()));
				wifiSidField.setText(editedPlace.wifiSsid);
				setLeftDrawable(placeIconToggle,app.iconSet.placeIconDrawable(editedPlace.icon));
				placeIconToggle.setTag(editedPlace.icon);
				int colorIndex = 0;
				// A null colourIndex is stored back as 0, and out-of-range values also fall back
				// to 0, so the tag always holds a valid index.
				if (editedPlace.colourIndex == null) editedPlace.colourIndex = (long)colorIndex;
				colorIndex = editedPlace.colourIndex.intValue();
				if (colorIndex < 0) colorIndex = 0;
				if (colorIndex >= colourIcons.length) colorIndex = 0;
				Drawable zDrawable = colourIcons[colorIndex];
				setLeftDrawable(colourToggle, zDrawable);
				colourToggle.setTag(colorIndex);
				// Snapshots the freshly filled text so that the renderFields(true) call below
				// writes back the same values.
				rememberFields();
			}
			catch (Exception ex) {
				app.logError(initProcName, ex, null);
			}
			renderFields(true);

		}
		
		//
		// routines
		//

		public class SaveTask extends AsyncTask<String, String, String> { // <doInBackgroundParam, outOfBackgroundParam, returnValue>
			
			public DbOperations.DbResult result;
			public DbOperations.DbResult refreshResult;
			public long groupId;
			/**
			 * Both strings are initialised at construction from Save wording. deleteRunnable
			 * overwrites them before execute so that the progress prompt and result prefix read as
			 * Delete.
			 */
			public String progressMessage = resources.getString(R.string.toast_saving);
			public String buttonLabel = resources.getString(R.string.btn_save);
			
			@Override
			public String doInBackground(String... placeId)
			{
				String procName = Dialog_EditPlace_ClassName+".DB_SaveTask.doInBackground: ";
				String taskerror = null;

				try {
					// Refuses to start while a previous run is active. The returned message
					// becomes the error shown by onPostExecute.
					if (saveInProgress) {
						taskerror = resources.getString(R.string.toast_save_in_progress);
						logger.log(procName+taskerror);
					}
					else {
						saveInProgress = true;
						if (db.checkServerAccess(procName)) {
							logger.log(procName);
							result = db.insertOrUpdateGroupPlace( editPlaceId, placeLabel, editedPlace );
							Long rowId = (Long)null;
							if (result == null) {
								logger.log(String.format(
									"%s DB_TMM_InsertOrUpdateOrDelete_GroupPlace dbRes == null",	procName
								));
							}
							else {
								logger.log(String.format(
									"%s DB_TMM_InsertOrUpdateOrDelete_GroupPlace dbRes.ReturnCode=%d, dbRes.ResultText=%s",	procName, result.returnCode, result.resultText
								));
								rowId = result.newId;
							}
							// The place list is only re-fetched when the write returned a positive
							// newId. A null result or an id of 0 or less skips the refresh.
							if ((rowId!=null) && (rowId > 0)) {
								groupId = host.groupId;
								refreshResult = db.selectL2GroupPlaces( groupId );
								if (refreshResult == null) {
									logger.log(String.format(
										"%s Refresh_TMM_Select_L2_GroupPlaces dbResSync == null",	procName
									));
								}
								else {
									logger.log(String.format(
										"%s Refresh_TMM_Select_L2_GroupPlaces dbResSync.ReturnCode=%d, dbResSync.ResultText=%s",	procName, refreshResult.returnCode, refreshResult.resultText
									));
									// On a successful fetch, the app is synced from
									// db.groupPlacesData and the local table is reloaded. If a
									// monitor service is running, its place count and checksum are
									// refreshed from the reloaded table.
									if (refreshResult.returnCode > 0) {
										app.syncGroupPlacesFromDb(db.groupPlacesData);
										app.localDatabase.groupPlaces.reload();
										if (app.monitorService != null) 
										{
											app.monitorService.localPlaceCount = app.localDatabase.groupPlaces.count(null);
											app.monitorService.localPlaceChecksum = app.localDatabase.groupPlaces.checksum();
										}
									}
									else {
										logger.log(String.format(
											"%s : D.Refresh_TMM_Select_L2_GroupPlaces.ReturnCode <= 0",	procName
										));								
									}
								}
							}
							// A null taskerror therefore means result is non-null, which
							// onPostExecute relies on when it reads result.returnCode.
							if (result == null) {
								taskerror = resources.getString(R.string.toast_problem_database);
							}
						}
						else {
							taskerror = resources.getString(R.string.toast_no_network);
							logger.log(procName+taskerror);
						}
					}
				}
				catch (Exception ex) {
					// Any exception, whether from the access check, the write or the refresh, is
					// reported to the user as a network problem.
					taskerror = resources.getString(R.string.toast_problem_network);
					app.logError(procName, ex, null);
				}
				finally {
					// The connection is closed on every path, including when the save was refused
					// because one was already in progress.
					db.closeConnection(procName);
				}
				saveInProgress = false;
				return taskerror;
			}

			@Override
			public void onPostExecute(String toastError) {
				String procName = Dialog_EditPlace_ClassName+".DB_SaveTask.onPostExecute: ";
				try {
					logger.log(procName);
					progressBar.setVisibility(View.GONE);
					promptText.setVisibility(View.GONE);
					alertsTable.setVisibility(View.GONE);
					editTable.setVisibility(View.GONE);
					dialog.positiveButton.setVisibility(View.GONE);
					dialog.negativeButton.setVisibility(View.GONE);
					String resultText = "";
					if (toastError!=null) {
						errorText.setVisibility(View.VISIBLE);
						CharSequence bText = errorText.getHint();
						resultText = (bText!=null) ? bText.toString() : "";
						errorText.setText(resultText+": "+toastError);
						logger.log(String.format("%s taskerror=%s", procName, toastError));
					}
					else {
						logger.log(String.format(
							"%s dbRes.ReturnCode=%d, dbRes.ResultText=%s",	procName, result.returnCode, result.resultText
						));
						// A returnCode of 0 or less shows the server's resultText after the
						// prefix. A positive code shows the prefix followed by the OK label.
						if (result.returnCode <= 0) {
							errorText.setVisibility(View.VISIBLE);
							CharSequence bText = errorText.getHint();
							resultText = (bText!=null) ? bText.toString() : "";
							errorText.setText(resultText.concat(": ").concat(result.resultText));
						}
						else {
							errorText.setVisibility(View.VISIBLE);
							CharSequence aText = errorText.getHint();
							resultText = (aText!=null) ? aText.toString() : "";
							resultText += " "+resources.getString(R.string.btn_ok);
							errorText.setText(resultText);
							// If the place just saved or deleted is the one selected in the places
							// section, that section is told to showDetail(0L, false).
							if ((editPlaceId!=null)&&(mainState!=null)&&(mainState.groupController.placesSection.selectedPlaceId!=null))
								if (editPlaceId.longValue() == mainState.groupController.placesSection.selectedPlaceId.longValue())
									mainState.groupController.placesSection.showDetail(0L, false);
						}
					}
				}
				catch (Exception ex) {
					String errormsg = resources.getString(R.string.toast_problem_results);
					promptText.setVisibility(View.VISIBLE);
					promptText.setText(errormsg);
					app.logError(procName, ex, null);
				}
			}

			@Override
			public void onPreExecute() {
				String procName = Dialog_EditPlace_ClassName+".DB_SaveTask.onPreExecute: ";
				try {
					logger.log(procName);
					alertsTable.setVisibility(View.GONE);
					editTable.setVisibility(View.GONE);
					String mProgressMessage = progressMessage;
					progressBar.setVisibility(View.VISIBLE);
					promptText.setVisibility(View.VISIBLE);
					promptText.setText(mProgressMessage);
					// The hint carries the button label to onPostExecute, which reads it back as
					// the prefix of the result text.
					errorText.setHint(buttonLabel);
				}
				catch (Exception ex) {
					app.logError(procName, ex, null);
				}
			}
		}
		
		/**
		 * saving is the UI-thread guard against repeated Save taps. saveInProgress is checked and
		 * set inside doInBackground and cleared when the task ends.
		 */
		public boolean saving = false;
		public boolean saveInProgress = false;
		
		/**
		 * An empty label fails, as does an empty or unparsable latitude, longitude or radius. An empty
		 * place name is filled from the label instead of failing. Messages are joined by newlines
		 * into one toast.
		 */
		public final boolean validateFields()
		{
			boolean fieldsOK = true;
			StringBuilder errorMsg = new StringBuilder("");
			// All checks run, even after one has failed, so that every message is collected into
			// the single toast.
			if (ColourApplier.textLength(labelField) == 0) {
				ColourApplier.appendError(
					resources,
					R.string.editplace_please_enter_label, 
					errorMsg, "\n");
				fieldsOK = false;
			}
			if (ColourApplier.textLength(placeNameField) == 0) {
				placeNameField.setText(labelField.getText().toString());
			}
			if (ColourApplier.textLength(latitudeField) == 0 || !isNumber(latitudeField, false)) {
				ColourApplier.appendError(
					resources,
					R.string.editplace_please_enter_latitude, 
					errorMsg, "\n");					
				fieldsOK = false;
			}
			if (ColourApplier.textLength(longitudeField) == 0 || !isNumber(longitudeField, false)) {
				ColourApplier.appendError(
					resources,
					R.string.editplace_please_enter_longitude, 
					errorMsg, "\n");					
				fieldsOK = false;
			}
			if (ColourApplier.textLength(midRadiusField) == 0 || !isNumber(midRadiusField, true)) {
				ColourApplier.appendError(
					resources,
					R.string.editplace_please_enter_radius, 
					errorMsg, "\n");				
				fieldsOK = false;
			}
			if (!fieldsOK)
			{
				Toast toast = Toast.makeText(context, errorMsg.toString(), Toast.LENGTH_SHORT);
				toast.setGravity(48, 105, 50);
				toast.show();
			}
			return fieldsOK;
		}
		
		/**
		 * Whole numbers go through Integer.parseInt, so "150.5" fails for the radius. Decimals
		 * accept a comma, so "51,5" passes as latitude.
		 */
		private boolean isNumber(EditText field, boolean wholeNumber) {
			try {
				if (wholeNumber) Integer.parseInt(field.getText().toString());
				else Double.parseDouble(field.getText().toString().replace(",","."));
				return true;
			}
			catch (NumberFormatException ex) {
				return false;
			}
		}
		
		public void setLeftDrawable(TextView targetTextView, Drawable iconDrawable) {
			String procName = String.format("%s.setLeftDrawable: ",Dialog_EditPlace_ClassName);
			// getCompoundDrawables returns left, top, right, bottom. Only index 0 is replaced, and
			// the other three are passed back unchanged.
			Drawable[] pds = targetTextView.getCompoundDrawables();
	        targetTextView.setCompoundDrawablesWithIntrinsicBounds( iconDrawable, pds[1], pds[2], pds[3] );
		}
		
		/**
		 * Runs when the delete confirmation is cancelled. It redraws the fields from their tag
		 * snapshots without expanding the layout.
		 */
		public Runnable cancelRunnable = new Runnable() {
			@Override
			public void run() {
				String procName = String.format("%s.RunnableCancel.run: ",Dialog_EditPlace_ClassName);
				renderFields(false);
			}		
		};
		
		/**
		 * Runs when the delete confirmation is accepted. It starts a SaveTask with delete wording,
		 * and the task sends editPlaceId with the null placeLabel set by the delete listener.
		 */
		public Runnable deleteRunnable = new Runnable() {
			@Override
			public void run() {
				String procName = String.format("%s.RunnablePlaceDelete.run: ",Dialog_EditPlace_ClassName);
				logger.log(String.format("%s:EditPlaceID = %d, EditPlaceLabel = %s", procName, editPlaceId, placeLabel));
				SaveTask deleteTask = new SaveTask();
				deleteTask.progressMessage = resources.getString(R.string.toast_deleting);
				deleteTask.buttonLabel = resources.getString(R.string.btn_delete);
				deleteTask.execute("");
			}
		};

}
