package app.ui.handlers;

import android.Manifest;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Holds the views and state of the edit-task dialog. The three background tasks below share
 * progressBar, errorText and errorText2. Each puts its operation label into errorText's hint so
 * that later messages can use it as a prefix.
 */
public class EditTaskDialog extends Object
{
	public TextView hintText;
	public EditText messageText;
	public String cachedAddress;
	public String cachedTitle;
	public ToggleButton actionShowAllActionsToggle;
	public ToggleButton addTaskCustom1Toggle;
	public ToggleButton callToggle;
	public ToggleButton alarmToggle;
	public ToggleButton isStarred;

	public ImageView actionIcon;
	public ImageView dateIcon;

	public LinearLayout bottomPanel;
    public LinearLayout detailsRow;
	public LinearLayout actionRow;
	public LinearLayout footerRow;
	public LinearLayout enterEtaLayout;
	public LinearLayout buttonRow;
	public LinearLayout fieldSectionY0;
	public LinearLayout hiddenSectionZ0;
	public LinearLayout layoutAltY2;
	public LinearLayout advancedPanel;
	public LinearLayout extraRow;
	public ToggleButton advancedTab;

    public Lev_ThisApplication app;
    public DateTimeHelper logger;
    public String savedNote;
    public String savedNoteText;
	public String pendingWifi;
	public ProgressBar progressBar;
	public TextView errorText;
	public TextView errorText2;
	public boolean isArrivalAlertSent;
	public String actorMemberLabel;
	public boolean allDayFlag;
	public String contactName;
	public String contactPhone;
	public boolean deleteInProgress;
	public Resources resources;

    public StyledAlertDialog alertDialog;
    public DbSyncManager database = null;
	public LD.TaskTemplateTable.TaskRecord taskRecord;
	public TabPageGroup sourceTask;
	public long distanceMeters;
	public TextView actorLabelView;
	public LD.GroupPlacesTable.PlaceRow toPlace = null;
	public boolean dismissPending = false;

	// a section is shown when either the show-all toggle or its own toggle is checked
	public final int getSectionVisibility(ToggleButton buttonToggle) {
		if (this.actionShowAllActionsToggle.isChecked()) return View.VISIBLE;
		if (buttonToggle.isChecked()) return View.VISIBLE;
		return View.GONE;
	}

	/**
	 * Does nothing when no host activity is attached. The user's answer comes back through that
	 * activity's permission-result callback under request code 130.
	 */
	public Runnable grantSmsPermissionAction = new Runnable() {
        @Override
        public void run() {
			final String mm = String.format("%s.RunnableGrantSMS: ", "Dialog_EditTask");

			final AppCompatActivity hostAct = app.hostActivity;
			if (hostAct != null) {
				final String[] requiredPermissions = new String [] {
					Manifest.permission.SEND_SMS };
				final int requestCode = 130;
				ActivityCompat.requestPermissions(hostAct, requiredPermissions, requestCode);
			}
        }
	};

	/**
	 * Writes the contact name and phone onto the place captured in onPreExecute.
	 * isArrivalAlertSent acts as the busy flag, so a second run while one is active only reports
	 * save-in-progress.
	 */
	public class SavePlaceSmsTask extends AsyncTask<String, String, String> {
		/**
		 * These initializers read the outer resources field, so it must be set before the task is
		 * constructed or construction throws.
		 */
		public String savingToast = resources.getString(R.string.toast_saving);
		public String saveLabel = resources.getString(R.string.btn_save);
		public LD.GroupPlacesTable.PlaceRow place = null;
		public SavePlaceSmsTask() {}
		@Override
		public String doInBackground(String [] paramVarArgs) {
			final String mm = "Dialog_EditTask"+".DB_TMM_Update_PlaceSMS_Task.doInBackground: ";
			String taskerror=null;
			DbTypes.DbResult dbRes = null;
			try {
				// The flag is set here and cleared only after the finally block, so every path
				// through the try releases it.
				if (isArrivalAlertSent) {
					taskerror = resources.getString(R.string.toast_save_in_progress);
					logger.log(mm + taskerror);
				} else {
					isArrivalAlertSent = true;
					if (database.checkNetwork(mm)) {
						logger.log(mm);
						LD.GroupPlacesTable gp = app.consentHelper.groupPlaces;
						// A missing place table or a null place is only logged. taskerror stays
						// null, which onPostExecute treats as the no-result case.
						if (gp == null) {
							logger.log(mm + "LTA.LD.GroupPlaces == null");
						} else {
							LD.GroupPlacesTable.PlaceRow rcP = place;
							if (rcP != null) {
								rcP.contactName = contactName;
								rcP.contactPhone = contactPhone;
								savedNoteText = contactName;
								savedNote = contactPhone;
								dbRes = database.insertOrUpdateGroupPlace(rcP.placeId, rcP.placeName, rcP);
								// The cached place is refreshed whenever the database returned any
								// result, whatever its return code. Only a null result becomes an
								// error.
								if (dbRes == null) {
									logger.log(String.format("%s DB_TMM_InsertOrUpdateOrDelete_GroupPlace dbRes == null", mm));
								} else {
									logger.log(String.format("%s DB_TMM_InsertOrUpdateOrDelete_GroupPlace dbRes.ReturnCode=%d, dbRes.ResultText=%s",mm, dbRes.returnCode, dbRes.resultText));
									gp.updatePlace(place);
								}
								if (dbRes == null) {
									taskerror = resources.getString(R.string.toast_problem_database);
								}
							} else {
								logger.log(mm + "rcP == null");
							}
						}
					} else {
						taskerror = resources.getString(R.string.toast_no_network);
						logger.log(mm + taskerror);
					}
				}
			} catch (Exception ex) {
				taskerror = resources.getString(R.string.toast_problem_network);
				app.logError(mm, ex, null);
			} finally {
				database.endLog(mm);
			}
			isArrivalAlertSent = false;
			return taskerror;
		}
		@Override
		public void onPreExecute() {
			final String mm = "Dialog_EditTask"+".DB_TMM_Update_PlaceSMS_Task.onPreExecute: ";
			try {
				logger.log(mm);
				layoutAltY2.setVisibility(View.GONE);
				enterEtaLayout.setVisibility(View.GONE);
				advancedPanel.setVisibility(View.GONE);
				String toastMsg = savingToast;
				progressBar.setVisibility(View.VISIBLE);
				errorText2.setVisibility(View.VISIBLE);
				errorText2.setText(toastMsg);
				errorText.setHint(saveLabel);
				// This is copied on the UI thread before doInBackground runs, and doInBackground
				// reads only this copy, not toPlace.
				place = toPlace;
			} catch (Exception ex) {
				app.logError(mm, ex, null);
			}
		}
		@Override
		public void onPostExecute(String taskerror) {
			final String mm = "Dialog_EditTask"+".DB_TMM_Update_PlaceSMS_Task.onPostExecute: ";
			try {
				logger.log(mm);
				progressBar.setVisibility(View.GONE);
				errorText2.setVisibility(View.GONE);
				alertDialog.positiveButton.setVisibility(View.GONE);
				alertDialog.negativeButton.setVisibility(View.GONE);
				layoutAltY2.setVisibility(View.GONE);
				enterEtaLayout.setVisibility(View.GONE);
				advancedPanel.setVisibility(View.GONE);
				if (taskerror != null) {
					errorText.setVisibility(View.VISIBLE);
					CharSequence hintedErrorText = errorText.getHint();
					if (hintedErrorText == null) hintedErrorText = "";
					// The message is hint, colon, error; a hint of "Save" and error "No network"
					// shows "Save: No network". A null hint gives ": No network".
					errorText.setText(hintedErrorText.toString()+": "+taskerror);
					logger.log(String.format("%s taskerror=%s", mm, taskerror));
				} else {
					// no result is kept for this task, so success ends in the results-problem handler below
					throw new NullPointerException();
				}
			} catch (Exception ex) {
				String toastMsg = resources.getString(R.string.toast_problem_results);
				errorText2.setVisibility(View.VISIBLE);
				errorText2.setText(toastMsg);
				app.logError(mm, ex, null);
			}
		}
	}

	/**
	 * Deletes taskRecord through the same template call used for saving, guarded by
	 * deleteInProgress.
	 */
	public class BackgroundLoadTask extends AsyncTask<String, String, String> {
		public DbTypes.DbResult deleteResult;
		public String deletingToast = resources.getString(R.string.toast_deleting);
		public String deleteLabel = resources.getString(R.string.btn_delete);
		public BackgroundLoadTask() {}
		@Override
		public String doInBackground(String [] paramVarArgs) {
			final String mm = "Dialog_EditTask"+".DB_TMM_Delete_Task.doInBackground: ";
			String taskerror=null;
			DbTypes.DbResult dbRes = null;
			try {
				if (deleteInProgress) {
					taskerror = resources.getString(R.string.toast_delete_in_progress);
					logger.log(mm + taskerror);
				} else {
					deleteInProgress = true;
					int actionId;
					if (database.checkNetwork(mm)) {
						logger.log(mm);
						// A null template name is the delete form of the call. SaveTask follows
						// the same rule and maps a null name to action 203, which is also used
						// here.
						dbRes = database.insertOrUpdateOrDeleteTaskTemplate(taskRecord.taskId, null, taskRecord);
						deleteResult = dbRes;
						if (dbRes == null) {
							logger.log(String.format("%s DB_TMM_Delete dbRes == null", mm));
						} else {
							logger.log(String.format("%s DB_TMM_Delete dbRes.ReturnCode=%d, dbRes.ResultText=%s",mm, dbRes.returnCode, deleteResult.resultText));
							// Only a positive return code counts as done. The record then takes
							// newId, gets a story event, and a sync is attempted. Status 3 is
							// logged when the sync returns false, 4 when it returns true.
							if (deleteResult.returnCode > 0) {
								taskRecord.taskId = deleteResult.newId;
								actionId = 203;
								sourceTask.insertTaskActionStoryEvent(actionId, taskRecord, null);
								if (!database.syncTaskTemplates()) {
									logger.log(String.format(app.locale, "%s DBStatus = %d %s", mm, 3, Lev_ThisApplication.SyncStatus.getStatusName(3)));
								} else {
									logger.log(String.format(app.locale, "%s DBStatus = %d %s", mm, 4, Lev_ThisApplication.SyncStatus.getStatusName(4)));
								}
							}
						}
						// A null result is the only database outcome that becomes taskerror. A
						// non-positive return code is left for onPostExecute to show.
						if (deleteResult == null) {
							taskerror = resources.getString(R.string.toast_problem_database);
						}
					} else {
						taskerror = resources.getString(R.string.toast_no_network);
						logger.log(mm + taskerror);
					}
				}
			} catch (Exception ex) {
				taskerror = resources.getString(R.string.toast_problem_network);
				app.logError(mm, ex, null);
			} finally {
				database.endLog(mm);
			}
			deleteInProgress = false;
			return taskerror;
		}
		@Override
		public void onPreExecute() {
			final String mm = "Dialog_EditTask"+".DB_TMM_Delete_Task.onPreExecute: ";
			try {
				logger.log(mm);
				alertDialog.positiveButton.setVisibility(View.GONE);
				alertDialog.negativeButton.setVisibility(View.GONE);
				actionRow.setVisibility(View.GONE);
				String toastMsg = deletingToast;
				progressBar.setVisibility(View.VISIBLE);
				errorText2.setVisibility(View.VISIBLE);
				errorText2.setText(toastMsg);
				errorText.setHint(deleteLabel);
			} catch (Exception ex) {
				app.logError(mm, ex, null);
			}
		}
		@Override
		public void onPostExecute(String taskerror) {
			final String mm = "Dialog_EditTask"+".DB_TMM_Delete_Task.onPostExecute: ";
			try {
				logger.log(mm);
				progressBar.setVisibility(View.GONE);
				errorText2.setVisibility(View.GONE);
				alertDialog.positiveButton.setVisibility(View.GONE);
				alertDialog.negativeButton.setVisibility(View.GONE);
				actionRow.setVisibility(View.GONE);
				// When taskerror is null, deleteResult is non-null, because a null result always
				// sets taskerror in doInBackground.
				if (taskerror != null) {
					errorText.setVisibility(View.VISIBLE);
					CharSequence hintedErrorText = errorText.getHint();
					if (hintedErrorText == null) hintedErrorText = "";
					errorText.setText(hintedErrorText.toString()+": "+taskerror);
					logger.log(String.format("%s taskerror=%s", mm, taskerror));
				} else {
					logger.log(String.format("%s dbRes.ReturnCode=%d, dbRes.ResultText=%s", mm,deleteResult.returnCode, deleteResult.resultText));
					if (deleteResult.returnCode <= 0) {
						errorText.setVisibility(View.VISIBLE);
						CharSequence hintedErrorText = errorText.getHint();
						if (hintedErrorText == null) hintedErrorText = "";
						errorText.setText(hintedErrorText.toString()+": "+deleteResult.resultText);
					} else {
						errorText.setVisibility(View.VISIBLE);
						CharSequence hintedErrorText = errorText.getHint();
						if (hintedErrorText == null) hintedErrorText = "";
						// Success is joined with a space rather than a colon, e.g. "Delete OK".
						errorText.setText(hintedErrorText.toString()+" "+resources.getString(R.string.btn_ok));
						// performClick runs the neutral listener synchronously, so the flag must
						// already be false when that listener runs.
						dismissPending = false;
						alertDialog.neutralButton.performClick();
					}
				}
			} catch (Exception ex) {
				String toastMsg = resources.getString(R.string.toast_problem_results);
				errorText2.setVisibility(View.VISIBLE);
				errorText2.setText(toastMsg);
				app.logError(mm, ex, null);
			}
		}
	}


	/**
	 * Inserts or updates taskRecord. allDayFlag serves as the busy flag, so an overlapping run
	 * only reports save-in-progress.
	 */
	public class SaveTask extends AsyncTask<String, String, String> {
		public DbTypes.DbResult saveResult;
		public String savingToast = resources.getString(R.string.toast_saving);
		public String saveLabel = resources.getString(R.string.btn_save);
		public SaveTask() {	}
		@Override
		public String doInBackground(String [] paramVarArgs) {
			final String mm = "Dialog_EditTask"+".DB_TMM_Save_Task.doInBackground: ";
			String taskerror=null;
			DbTypes.DbResult dbRes = null;
			try {
				if (allDayFlag) {
					taskerror = resources.getString(R.string.toast_save_in_progress);
					logger.log(mm + taskerror);
				} else {
					allDayFlag = true;
					int actionId;
					if (database.checkNetwork(mm)) {
						logger.log(mm);
						// Action 201 marks a record with no id yet, 203 a record whose template
						// name is null, and 202 any other update.
						if (taskRecord.taskId == null) actionId = 201;
						else if (taskRecord.templateName == null) actionId = 203;
						else actionId = 202;
						dbRes = database.insertOrUpdateOrDeleteTaskTemplate(taskRecord.taskId, taskRecord.templateName,taskRecord);
						saveResult = dbRes;
						if (dbRes == null) {
							logger.log(String.format("%s DB_TMM_Save dbRes == null",mm));
						} else {
							logger.log(String.format("%s DB_TMM_Save dbRes.ReturnCode=%d, dbRes.ResultText=%s",mm, dbRes.returnCode, saveResult.resultText));
							if (saveResult.returnCode > 0) {
								// The id is replaced before isNew is checked, so the check sees
								// the id returned by the database.
								taskRecord.taskId = saveResult.newId;
								// A story event is written only when the app is not connected and
								// the record is not new. In every other case the save goes without
								// one.
								if (!app.isConnected) {
									if (!taskRecord.isNew()) {
										sourceTask.insertTaskActionStoryEvent(actionId, taskRecord, null);
									}
								}
								if (!database.syncTaskTemplates()) {
									logger.log(String.format(app.locale, "%s DBStatus = %d %s", mm, 3, Lev_ThisApplication.SyncStatus.getStatusName(3)));
								} else {
									logger.log(String.format(app.locale, "%s DBStatus = %d %s", mm, 4, Lev_ThisApplication.SyncStatus.getStatusName(4)));
								}
							}
						}
						// Busy or offline runs set taskerror earlier. Only a null database result
						// produces the database-problem message.
						if (saveResult == null) {
							taskerror = resources.getString(R.string.toast_problem_database);
						}
					} else {
						taskerror = resources.getString(R.string.toast_no_network);
						logger.log(mm + taskerror);
					}
				}
			} catch (Exception ex) {
				taskerror = resources.getString(R.string.toast_problem_network);
				app.logError(mm, ex, null);
			} finally {
				database.endLog(mm);
			}
			allDayFlag = false;
			return taskerror;
		}
		@Override
		public void onPreExecute() {
			final String mm = "Dialog_EditTask"+".DB_TMM_Save_Task.onPreExecute: ";
			try {
				logger.log(mm);
				alertDialog.positiveButton.setVisibility(View.GONE);
				alertDialog.negativeButton.setVisibility(View.GONE);
				actionRow.setVisibility(View.GONE);
				String toastMsg = savingToast;
				progressBar.setVisibility(View.VISIBLE);
				errorText2.setVisibility(View.VISIBLE);
				errorText2.setText(toastMsg);
				errorText.setHint(saveLabel);
			} catch (Exception ex) {
				app.logError(mm, ex, null);
			}
		}
		@Override
		public void onPostExecute(String taskerror) {
			final String mm = "Dialog_EditTask"+".DB_TMM_Save_Task.onPostExecute: ";
			try {
				logger.log(mm);
				progressBar.setVisibility(View.GONE);
				errorText2.setVisibility(View.GONE);
				alertDialog.positiveButton.setVisibility(View.GONE);
				alertDialog.negativeButton.setVisibility(View.GONE);
				actionRow.setVisibility(View.GONE);
				if (taskerror != null) {
					errorText.setVisibility(View.VISIBLE);
					CharSequence hintedErrorText = errorText.getHint();
					if (hintedErrorText == null) hintedErrorText = "";
					errorText.setText(hintedErrorText.toString()+": "+taskerror);
					logger.log(String.format("%s taskerror=%s", mm, taskerror));
				} else {
					logger.log(String.format("%s dbRes.ReturnCode=%d, dbRes.ResultText=%s", mm,saveResult.returnCode, saveResult.resultText));
					// A non-positive return code shows the database's own result text after the
					// label. A positive one shows the label plus OK and triggers the neutral
					// button.
					if (saveResult.returnCode <= 0) {
						errorText.setVisibility(View.VISIBLE);
						CharSequence hintedErrorText = errorText.getHint();
						if (hintedErrorText == null) hintedErrorText = "";
						errorText.setText(hintedErrorText.toString()+": "+saveResult.resultText);
					} else {
						errorText.setVisibility(View.VISIBLE);
						CharSequence hintedErrorText = errorText.getHint();
						if (hintedErrorText == null) hintedErrorText = "";
						errorText.setText(hintedErrorText.toString()+" "+resources.getString(R.string.btn_ok));
						dismissPending = false;
						alertDialog.neutralButton.performClick();
					}
				}
			} catch (Exception ex) {
				String toastMsg = resources.getString(R.string.toast_problem_results);
				errorText2.setVisibility(View.VISIBLE);
				errorText2.setText(toastMsg);
				app.logError(mm, ex, null);
			}
		}
	}
}
