package app.ui.handlers;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import app.log.ActionLog;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;

/**
 * Holds the views and state of the task edit dialog. The start time stays inside the day that
 * begins at dayStartMs and the duration stays under 24 hours. Chosen places and contacts are
 * copied into taskRecord.
 */
public class EditTaskDialog
{
    public String selectedContactName;
    public String selectedContactNumber;
    public String textE5;
    public String textH5;
    public String textI5;
    public boolean flagL5;
    public Resources resources;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;
    public LocalDatabase.TaskTemplateTable.TaskRecord taskRecord;
    public LinearLayout layoutA;
    public LinearLayout layoutA0;
    public EditText editA1;
    public LinearLayout layoutA2;
    public LinearLayout layoutA3;
    public TextView labelB;
    public LinearLayout layoutB0;
    public EditText editB1;
    public ToggleButton toggleB2;
    public TextView labelB3;
    public EditText editC;
    public LinearLayout layoutC0;
    public ToggleButton toggleC1;
    public ToggleButton toggleC2;
    public EditText editC3;
    public LinearLayout layoutD;
    public LinearLayout layoutD0;
    public ToggleButton toggleD1;
    public Button buttonD2;
    public TextView labelD3;
    public LinearLayout layoutE;
    public LinearLayout layoutE0;
    public TextView labelE1;
    public Button buttonE2;
    public LinearLayout layoutE3;
    public TextView labelF;
    public LinearLayout layoutF0;
    public EditText editF1;
    public Button buttonF2;
    public TextView labelF3;
    public TextView labelG;
    public LinearLayout layoutG0;
    public EditText editG1;
    public Button buttonG2;
    public TextView labelG3;
    public TextView labelH;
    public LinearLayout layoutH0;
    public ToggleButton toggleH1;
    public Button buttonH2;
    public TextView labelH3;
    public TextView labelI;
    public LinearLayout layoutI0;
    public ToggleButton toggleI1;
    public Button buttonI2;
    public ToggleButton toggleI3;
    public String textI4;
    public TextView labelJ;
    public LinearLayout layoutJ0;
    public TextView labelJ1;
    public Button buttonJ2;
    public EditText editJ3;
    public String textJ4;
    public TextView labelK;
    public LinearLayout layoutK0;
    public EditText editK1;
    public Button buttonK2;
    public LinearLayout layoutK3;
    public String textK4;
    public ImageView imageL;
    public LinearLayout layoutL0;
    public EditText editL1;
    public Button buttonL2;
    public LinearLayout layoutL3;
    public String textL4;
    public ImageView imageM;
    public LinearLayout layoutM0;
    public ToggleButton toggleM1;
    public Button buttonM2;
    public LinearLayout layoutM3;
    public String textM4;
    public TextView labelN;
    public LinearLayout layoutN0;
    public ToggleButton toggleN1;
    public Button buttonN2;
    public ToggleButton toggleN3;
    public Long valueN4;
    public EditText editO;
    public LinearLayout layoutO0;
    public TextView labelO1;
    public ToggleButton toggleO2;
    public LinearLayout layoutO3;
    public RelativeLayout panelP;
    public LinearLayout layoutP0;
    public EditText editP1;
    public ToggleButton toggleP2;
    public EditText editP3;
    public ImageView imageQ;
    public LinearLayout layoutQ0;
    public EditText editQ1;
    public ToggleButton toggleQ2;
    public ToggleButton toggleQ3;
    public ImageView imageR;
    public LinearLayout layoutR0;
    public ToggleButton toggleR1;
    public ToggleButton toggleR2;
    public ToggleButton toggleR3;
    public ImageView imageS;
    public ToggleButton toggleS0;
    public ToggleButton toggleS1;
    public ToggleButton toggleS2;
    public ToggleButton toggleS3;
    public TextView labelT;
    public ToggleButton toggleT0;
    public TextView labelT1;
    /**
     * The tag of this label holds the shown start time in ms. The date handlers fall back to
     * dayStartMs while it is null.
     */
    public TextView dateAdjustLabel;
    public ToggleButton toggleT3;
    public TextView labelU;
    public ToggleButton toggleU0;
    public EditText editU1;
    public Button buttonU2;
    public ToggleButton toggleU3;
    public RelativeLayout panelV;
    public TextView labelV0;
    public EditText editV1;
    public Button buttonV2;
    public EditText editV3;
    public TextView labelW;
    public EditText editW0;
    public ToggleButton toggleW1;
    /**
     * The tag holds a Long offset in ms added on top of the five-minute steps, so a start off the
     * step grid can still be shown on the bar. A null tag counts as 0.
     */
    public SeekBar dateAdjustSeekBar;
    public ImageView imageX;
    public EditText editX0;
    public ToggleButton toggleX1;
    public ToggleButton toggleX2;
    public TextView labelY;
    public ToggleButton toggleY0;
    public TextView labelY1;
    public ToggleButton toggleY2;
    public TextView labelZ;
    public ToggleButton toggleZ0;
    public EditText editZ1;
    public ToggleButton toggleZ2;
    public RelativeLayout panela0;
    public TextView labela1;
    public EditText edita2;
    public ToggleButton togglea3;
    public TextView labelb0;
    public EditText editb1;
    public ToggleButton toggleb2;
    public ToggleButton toggleb3;
    public TextView labelc0;
    public EditText editc1;
    public ToggleButton togglec2;
    public TextView labelc3;
    public LinearLayout layoutd0;
    public ToggleButton toggled1;
    public TextView labeld2;
    /**
     * The tag holds the shown duration in ms. The duration handlers fall back to 0 while it is
     * null.
     */
    public TextView durationValueLabel;
    public View rootView;
    public TextView labele0;
    public ToggleButton togglee1;
    public EditText edite2;
    public Button buttone3;
    public LinearLayout layoutf;
    public ToggleButton togglef0;
    public TextView labelf1;
    public EditText editf2;
    public Button buttonf3;
    public TextView labelg;
    public ToggleButton toggleg0;
    public EditText editg1;
    public ToggleButton toggleg2;
    /**
     * The tag holds a Long offset in ms added on top of the five-minute steps, as for the date
     * seek bar.
     */
    public SeekBar durationAdjustSeekBar;
    public TextView labelh;
    public ToggleButton toggleh0;
    public EditText edith1;
    public LinearLayout layouth2;
    public TableRow rowh3;
    public ProgressBar progressBar;
    public ToggleButton togglei0;
    public ToggleButton togglei1;
    public LinearLayout layouti2;
    public TableRow rowi3;
    public ToggleButton togglej;
    public ToggleButton togglej0;
    public ToggleButton togglej1;
    public ToggleButton togglej2;
    public LinearLayout layoutj3;
    /**
     * Start of the day the task start is kept in. It is both the base of the date seek bar and the
     * lower bound for date steps.
     */
    public long dayStartMs;
    public ToggleButton togglek;
    public LinearLayout layoutk0;
    public TextView labelk1;
    public ToggleButton togglek2;
    public ToggleButton togglek3;
    public long valuek4;
    public LinearLayout layoutl;
    public ToggleButton togglel0;
    public EditText editl1;
    public ToggleButton togglel2;
    public LinearLayout layoutl3;
    public LinearLayout layoutm;
    public ToggleButton togglem0;
    public EditText editm1;
    public ToggleButton togglem2;
    public EditText editm3;
    public LinearLayout layoutn;
    public ToggleButton togglen0;
    public ToggleButton togglen1;
    public ToggleButton togglen2;
    public RadioButton radion3;
    public DialogHelper dialogHelper;
    public LinearLayout layouto;
    public ToggleButton toggleo0;
    public ToggleButton toggleo1;
    public TextView labelo2;
    public RadioButton radioo3;
    public LinearLayout layoutp;
    public ToggleButton togglep0;
    public TextView labelp1;
    public LinearLayout layoutp2;
    public RadioButton radiop3;
    public LinearLayout layoutq;
    public LinearLayout layoutq0;
    public EditText editq1;
    public LinearLayout layoutq2;
    public RadioButton radioq3;
    public LinearLayout layoutr;
    public LinearLayout layoutr0;
    public EditText editr1;
    public TextView labelr2;
    public ToggleButton toggler3;
    public LinearLayout layouts;
    public LinearLayout layouts0;
    public ToggleButton toggles1;
    public TextView labels2;
    public ToggleButton toggles3;
    public ToggleButton togglet;
    public LinearLayout layoutt0;
    public ToggleButton togglet1;
    public ToggleButton togglet2;
    public ToggleButton togglet3;
    public ToggleButton toggleu;
    public LinearLayout layoutu0;
    public TextView labelu1;
    public ToggleButton toggleu2;
    public ToggleButton toggleu3;
    public ToggleButton togglev;
    public LinearLayout layoutv0;
    public EditText editv1;
    public TextView labelv2;
    public ToggleButton togglev3;
    public ToggleButton togglew;
    public LinearLayout layoutw0;
    public EditText editw1;
    public TextView labelw2;
    public ToggleButton togglew3;
    public ToggleButton togglex;
    public LinearLayout layoutx0;
    public ToggleButton togglex1;
    public LinearLayout layoutx2;
    public ToggleButton togglex3;
    public ToggleButton toggley;
    public LinearLayout layouty0;
    public ToggleButton toggley1;
    public LinearLayout layouty2;
    public ToggleButton toggley3;
    public ToggleButton togglez;
    public LinearLayout layoutz0;
    public TextView labelz1;
    public LinearLayout layoutz2;
    public ToggleButton togglez3;
    public String pendingTitle = null;
    public String pendingNote = null;
    public String pendingLocation = null;
    public DialogState dialogState = null;
    public LevActivity_Main.MobilityGroup mobilityGroup = null;
    public LocalDatabase.GroupPlacesTable.PlaceRow fromPlace = null;
    public LocalDatabase.GroupPlacesTable.PlaceRow toPlace = null;
    public LocalDatabase.GroupPlacesTable.PlaceRow selectedPlace = null;
    public boolean dataChanged = false;
    public boolean panelShown = false;
    public Runnable grantStorageTask = new Runnable() {
        @Override
        public void run() {
            String logPrefix = String.format("%s.RunnableGrantPermissionStorage: ", "Dialog_EditTask");
            app.logAction(logPrefix, "action RunnableGrantPermissionStorage", ActionLog.ACTION);
            // The request code 140 lets the permission result be matched to this request.
            ActivityCompat.requestPermissions(app.mainActivity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 140);
        }
    };
    public Runnable grantContactsTask = new Runnable() {
        @Override
        public void run() {
            String.format("%s.RunnableGrantCONTACTS: ", "Dialog_EditTask");
            AppCompatActivity activity = app.currentActivity;
            // No request is made while no activity is current.
            if (activity != null) {
                // The request code 150 lets the permission result be matched to this request.
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_CONTACTS"}, 150);
            }
        }
    };
    public Runnable grantSmsPermissionAction = new Runnable() {
        @Override
        public void run() {
            String.format("%s.RunnableGrantSMS: ", "Dialog_EditTask");
            AppCompatActivity activity = app.currentActivity;
            if (activity != null) {
                // The request code 130 lets the permission result be matched to this request.
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.SEND_SMS"}, 130);
            }
        }
    };
    public Runnable applyContactTask = new Runnable() {
        @Override
        public void run() {
            String logPrefix = String.format("%s.Runnable_ApplySelectedContact.run: ", "Dialog_EditTask");
            try {
                ContactSelection selection = app.contactSelection;
                // Only a selection with both a name and a number is applied. A null selection
                // throws here and is logged by the catch below.
                if (selection.name != null && selection.number != null) {
                    // View.post runs the update on the UI thread, where the views may be changed.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            EditTaskDialog dialog = EditTaskDialog.this;
                            // The selection is read again here, so the values applied are those
                            // current when the post runs, not when it was checked.
                            ContactSelection current = dialog.app.contactSelection;
                            dialog.selectedContactName = current.name;
                            dialog.selectedContactNumber = current.number;
                            EditTaskDialog.applySelectedContact(dialog);
                        }
                    });
                }
            } catch (Exception e) {
                app.logException(logPrefix, e, null);
            }
        }
    };
    public Runnable applyFromPlaceTask = new Runnable() {
        @Override
        public void run() {
            String logPrefix = String.format("%s.Runnable_ApplySelectedFromPlace.run: ", "Dialog_EditTask");
            try {
                if (selectedPlace == null) {
                    logger.log(String.format("%s SelectedPlaceRC == null", logPrefix));
                } else {
                    logger.log(String.format("%s MyFromPlaceRC = SelectedPlaceRC != null", logPrefix));
                    // With no new selection, the previous fromPlace is kept and applied again.
                    fromPlace = selectedPlace;
                }
                if (fromPlace == null) {
                    logger.log(String.format("%s MyFromPlaceRC == null", logPrefix));
                } else {
                    logger.log(String.format("%s MyFromPlaceRC != null", logPrefix));
                    // Name and coordinates are copied field by field into the task record.
                    LocalDatabase.TaskTemplateTable.TaskRecord task = taskRecord;
                    LocalDatabase.GroupPlacesTable.PlaceRow place = fromPlace;
                    task.fromPlaceName = place.name;
                    task.fromLatitude = place.latitude;
                    task.fromLongitude = place.longitude;
                }
                // Runs even when no place was applied, so the shown places always match the
                // record.
                refreshPlaces();
            } catch (Exception e) {
                app.logException(logPrefix, e, null);
            }
        }
    };
    public Runnable applyToPlaceTask = new Runnable() {
        @Override
        public void run() {
            String logPrefix = String.format("%s.Runnable_ApplySelectedToPlace.run: ", "Dialog_EditTask");
            try {
                if (selectedPlace == null) {
                    logger.log(String.format("%s SelectedPlaceRC == null", logPrefix));
                } else {
                    logger.log(String.format("%s MyToPlaceRC = SelectedPlaceRC != null", logPrefix));
                    // With no new selection, the previous toPlace is kept and applied again.
                    toPlace = selectedPlace;
                }
                if (toPlace == null) {
                    logger.log(String.format("%s MyToPlaceRC == null", logPrefix));
                } else {
                    logger.log(String.format("%s MyToPlaceRC != null", logPrefix));
                    LocalDatabase.TaskTemplateTable.TaskRecord task = taskRecord;
                    LocalDatabase.GroupPlacesTable.PlaceRow place = toPlace;
                    task.toPlaceName = place.name;
                    task.toLatitude = place.latitude;
                    task.toLongitude = place.longitude;
                }
                // Runs even when no place was applied, so the shown places always match the
                // record.
                refreshPlaces();
            } catch (Exception e) {
                app.logException(logPrefix, e, null);
            }
        }
    };
    public SeekBar.OnSeekBarChangeListener dateAdjustSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            "Dialog_EditTask".concat(".sbDateAdjust_OnSeekBarChangeListener.onProgressChanged: ");
            Long seekTag = (Long) dateAdjustSeekBar.getTag();
            long offset = 0L;
            long tagged = seekTag == null ? 0L : seekTag.longValue();
            if (fromUser) {
                // A drag by the user drops the stored offset, so the start follows the bar
                // position alone.
                dateAdjustSeekBar.setTag(Long.valueOf(0L));
            } else {
                // A change made in code keeps the stored offset, so an off-grid start survives
                // being shown on the bar.
                offset = tagged;
            }
            // For example, progress 12 with offset 0 gives dayStartMs + 3,600,000, one hour into
            // the day. With offset 120,000 it gives dayStartMs + 3,720,000.
            long steps = progress;
            // each seek bar step is five minutes
            Long startMs = steps * 300000L + offset + dayStartMs;
            // The current duration is passed on unchanged. Only the start moves.
            updateTimes(startMs, taskRecord.durationMs);
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {}

        @Override
        public void onStopTrackingTouch(SeekBar bar) {}
    };
    public View.OnClickListener weekdaysClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            "Dialog_EditTask".concat(".tbWeekdays_OnClickListener.onClick: ");
            ToggleButton button = (ToggleButton) view;
        }
    };
    public View.OnClickListener dateAdjustClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String logPrefix = "Dialog_EditTask".concat(".btnDateAdjust_OnClickListener.onClick: ");
            Long dateTag = (Long) dateAdjustLabel.getTag();
            long dateMs;
            if (dateTag == null) {
                logger.log(logPrefix.concat("Lms == null"));
                dateMs = dayStartMs;
            } else {
                dateMs = dateTag;
            }
            // The tag is a long[] of steps in ms: [0] is used on click, [1] on long click. A null
            // tag gives a step of 0, which only redraws the current time.
            long[] adjustments = (long[]) view.getTag();
            long step;
            if (adjustments == null) {
                logger.log(logPrefix.concat("Lmsadj == null"));
                step = 0L;
            } else {
                step = adjustments[0];
            }
            Long seekTag = (Long) dateAdjustSeekBar.getTag();
            long seekOffset;
            if (seekTag == null) {
                seekOffset = 0L;
            } else {
                seekOffset = seekTag;
            }
            // A pending seek offset is removed first, so the result lands back on the grid.
            // Example: 3,120,000 past the day start with offset 120,000 gives 3,300,000 for a step
            // of +300,000. A step of -300,000 gives 3,000,000, because a negative step only drops
            // the offset.
            if (seekOffset > 0L) {
                dateMs -= seekOffset;
                if (step < 0L) {
                    dateMs -= step;
                }
                // Clearing the tag lets the next click step normally. Only a positive offset is
                // cleared.
                dateAdjustSeekBar.setTag(Long.valueOf(0L));
            }
            long newMs = dateMs + step;
            long dayStart = dayStartMs;
            // the step is undone when it leaves the day starting at dayStartMs
            if (newMs < dayStart) {
                newMs -= step;
            }
            // 86,400,000 ms is 24 hours, so the allowed range runs up to one ms before the next
            // day starts.
            if (newMs >= dayStart + 86400000L) {
                newMs -= step;
            }
            // The label tag is refreshed here, and the next click reads its base from it.
            updateDateLabel(newMs);
            updateTimes(newMs, taskRecord.durationMs);
        }
    };
    public View.OnLongClickListener dateAdjustLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            String logPrefix = "Dialog_EditTask".concat(".btnDateAdjust_OnLongClickListener.onLongClick: ");
            Long dateTag = (Long) dateAdjustLabel.getTag();
            long dateMs;
            if (dateTag == null) {
                logger.log(logPrefix.concat("Lms == null"));
                dateMs = dayStartMs;
            } else {
                dateMs = dateTag;
            }
            // A long click uses the second step in the tag, the larger jump.
            long[] adjustments = (long[]) view.getTag();
            long step;
            if (adjustments == null) {
                logger.log(logPrefix.concat("Lmsadj == null"));
                step = 0L;
            } else {
                step = adjustments[1];
            }
            // Unlike a click, a long click leaves any seek offset in place and does not clear the
            // seek bar tag.
            long newMs = dateMs + step;
            long dayStart = dayStartMs;
            // the step is undone when it leaves the day starting at dayStartMs
            if (newMs < dayStart) {
                newMs -= step;
            }
            if (newMs >= dayStart + 86400000L) {
                newMs -= step;
            }
            updateDateLabel(newMs);
            updateTimes(newMs, taskRecord.durationMs);
            // Returning true consumes the long click, so the click listener does not also fire.
            return true;
        }
    };
    public SeekBar.OnSeekBarChangeListener durationAdjustSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            "Dialog_EditTask".concat(".sbDurationAdjust_OnSeekBarChangeListener.onProgressChanged: ");
            Long seekTag = (Long) durationAdjustSeekBar.getTag();
            long offset = seekTag == null ? 0L : seekTag.longValue();
            if (fromUser) {
                // A drag by the user drops the stored offset, so the duration follows the bar
                // position alone.
                durationAdjustSeekBar.setTag(Long.valueOf(0L));
                offset = 0L;
            }
            // For example, progress 6 with offset 0 gives 1,800,000 ms, which is 30 minutes.
            long steps = progress;
            // each seek bar step is five minutes
            Long durationMs = steps * 300000L + offset + 0L;
            // The current start is passed on unchanged. Only the duration moves.
            updateTimes(taskRecord.startMs, durationMs);
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {}

        @Override
        public void onStopTrackingTouch(SeekBar bar) {}
    };
    public View.OnClickListener durationAdjustClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String logPrefix = "Dialog_EditTask".concat(".btnDurationAdjust_OnClickListener.onClick: ");
            Long durationTag = (Long) durationValueLabel.getTag();
            long durationMs;
            if (durationTag == null) {
                logger.log(logPrefix.concat("Lms == null"));
                durationMs = 0L;
            } else {
                durationMs = durationTag;
            }
            // Same tag layout as for the date buttons: [0] is the click step in ms, and a null tag
            // gives a step of 0.
            long[] adjustments = (long[]) view.getTag();
            long step;
            if (adjustments == null) {
                logger.log(logPrefix.concat("Lmsadj == null"));
                step = 0L;
            } else {
                step = adjustments[0];
            }
            Long seekTag = (Long) durationAdjustSeekBar.getTag();
            long seekOffset;
            if (seekTag == null) {
                seekOffset = 0L;
            } else {
                seekOffset = seekTag;
            }
            // Example: a duration of 1,920,000 with offset 120,000 gives 2,100,000 for a step of
            // +300,000 and 1,800,000 for a step of -300,000. The pending offset is dropped either
            // way.
            if (seekOffset > 0L) {
                durationMs -= seekOffset;
                if (step < 0L) {
                    durationMs -= step;
                }
                // Clearing the tag lets the next click step normally. Only a positive offset is
                // cleared.
                durationAdjustSeekBar.setTag(Long.valueOf(0L));
            }
            long newMs = durationMs + step;
            // the step is undone when the duration leaves the range of one day
            if (newMs < 0L) {
                newMs -= step;
            }
            // 86,400,000 ms is 24 hours, so a duration of exactly one day is refused.
            if (newMs >= 86400000L) {
                newMs -= step;
            }
            updateDurationLabel(newMs);
            updateTimes(taskRecord.startMs, newMs);
        }
    };
}
