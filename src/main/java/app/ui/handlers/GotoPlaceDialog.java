/*
 * Runs a dialog in which the user picks a destination place for a mobility group, sets or adjusts
 * an arrival time, and configures a late-arrival alert plus start, near-place and end text
 * messages. The constructor gathers application state and calls showDialog. showDialog loads every
 * field from groupPage.localGroup, decides whether this is a new or an edited goto, builds the
 * dialog and wires each widget. renderSelectGotoPlaceFields, renderEta and renderSmsFields redraw
 * the widgets from the public fields, and the current ETA travels in tbArriveETA's tag. Save and
 * Clear copy the fields back into localGroup, update the local database, reload the page and run
 * UpdateGotoPlaceTask against the server.
 */
package app.ui.handlers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.util.ColourApplier;

import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * All dialog state lives in public fields shared by the constructor, the render methods, the click
 * handlers and the two inner AsyncTasks. The constructor shows the dialog at once, so a new
 * instance is needed for each showing started through it.
 */
public class GotoPlaceDialog
{
    /**
     * Place row handed in by the caller. When it is non-null, renderSelectGotoPlaceFields copies
     * its id, label, detail, extra and address over the Place fields every time it runs. Clear
     * sets it back to null.
     */
    public LocalDatabase.GroupPlacesTable.PlaceRow PlaceRC = null;
    public LevActivity_Main.MobilityGroup groupPage = null;
    public GroupPage page;
    /**
     * Colour passed to ColourApplier.applyColour for the dialog. It stays null when
     * app.mainActivity is null at construction.
     */
    public Long colourId;
    /**
     * Set from the UTC clock once per showDialog. The seek bar steps and the "now + interval"
     * caption are measured from this value, not from the live clock, so they stay fixed while the
     * dialog is open.
     */
    public long StartTime_ms;

    /**
     * Prefix for every log line written by this class, its handlers and its tasks.
     */
    final String dialogName = "Dialog_GotoPlace";

    public String DialogTitle;
    public String SaveString = null, ClearString = null, CloseString = null;
    public DbOperations dbHelper = null;

    /**
     * Set only by UpdateGotoPlaceTask after a successful save to a place id above 1, and it copies
     * the sat-nav toggle's state. When it is true, the Close handler opens that place's detail and
     * starts navigation before resetting the selection.
     */
    public boolean GotoPlaceChanged = false;
    /**
     * Guards UpdateGotoPlaceTask.doInBackground. A run that finds it set reports save-in-progress
     * instead of writing to the server.
     */
    public boolean PlaceSaveInProgress = false;
    /**
     * Guards UpdatePlaceSmsTask.doInBackground in the same way. It is separate from the goto flag,
     * so a place SMS save and a goto save can overlap.
     */
    public boolean PlaceSmsSaveInProgress = false;

    /**
     * 0 means no goto place is chosen, and the ETA entry and SMS configuration stay hidden. Any
     * value above 0 shows them. Value 1 makes Save and Clear build their messages from the
     * free-text templates instead of the place templates.
     */
    public Long SelectedPlaceID = 0L;
    /**
     * In formatSms, PlaceLatLng feeds $P and PlaceLabel feeds $p. PlaceEndText and PlaceAddress
     * hold the contact name and phone stored on the place, which txtFromPlace copies into the SMS
     * fields.
     */
    public String PlaceLabel, PlaceLatLng, PlaceEndText, PlaceAddress, FreeTextLabel, SaveStateText;
    /**
     * Arrival time in UTC epoch milliseconds, or null for no ETA. renderEta resets it from
     * tbArriveETA's tag on every call, so it always matches what was last drawn.
     */
    public Long GotoETA_ms;

    /**
     * Flipped by tbSendLateArriveAlert's handler. renderEta sets that toggle, the detail panel and
     * the edit box visibility from this flag, and Save and Clear store it as 1/0.
     */
    public boolean SendLateArriveAlarm = true;
    public String Label1_LateArrival_Format = "", Label1_LateArrival = "";
    /**
     * Late-arrival delay. renderEta checks the radio button whose Integer tag (30, 60, 120 or 300)
     * equals it, and it is stored as lateArriveDelaySec.
     */
    public long LateArriveAlarmDelay = 60L;

    /**
     * Master SMS switch for this goto. It is stored as smsEnabled 1/0 and forced to false at the
     * end of showDialog when no place is selected. Every SMS send condition and every SMS
     * section's visibility requires it.
     */
    public boolean Save = false;
    public String SMS_Name = "", SMS_PhoneNum = "";

    /**
     * Each message kind keeps an on/off flag, a template (the Format fields) and the text
     * formatSms produces from it (the FreeText fields). The FreeTextFormat templates are used
     * instead when SelectedPlaceID is 1.
     */
    public boolean StartSMS_Send = true;
    public String StartSMS_FreeTextFormat = "", StartSMS_Format = "", StartSMS_FreeText = "";

    public boolean StartSMS_NearPlaceSMS_Send = true;
    public String StartSMS_NearPlaceSMS_Format = "", StartSMS_NearPlaceSMS_FreeText = "";
    /**
     * Near-place radius in metres. The tb1 to tb4 toggles set it to 500, 1000, 2000 or 5000, and
     * formatSms renders it for $D: 1000 gives "1km" and 500 gives "0.5km".
     */
    public long StartSMS_NearPlaceSMS_RadiusMeters = 1000L;

    public boolean StartSMS_EndSMS_Send = false;
    public String StartSMS_EndSMS_FreeTextFormat = "", StartSMS_EndSMS_Format = "", StartSMS_EndSMS_FreeText = "";

    /**
     * Built-in templates, each replaced from string resources in showDialog before use. formatSms
     * expands their codes. For example, "$G : $m : arrived $P at $A" becomes the group name,
     * device label, PlaceLatLng and the current time, separated by " : " and the fixed words.
     */
    public String Label1_LateArrival_Default = "$G : $m : late arriving $P";
    public String Label1_StartSMS_FreeText_DefaultTemplate = "$G : $m : $F until $E";
    public String Label1_StartSMS_DefaultTemplate = "$G : $m : will arrive $P at $E";
    public String Label1_StartSMS_NearPlaceSMS_DefaultTemplate = "$G : $m : Less than $D from $P";
    public String Label1_EndSMS_FreeText_DefaultTemplate = "$G : $m : $F finished at $A";
    public String Label1_EndSMS_DefaultTemplate = "$G : $m : arrived $P at $A";

    /**
     * c is taken from AppContextHolder.appContext, both here and again in showDialog. The context
     * handed to the constructor serves only as the dialog's host.
     */
    public Context c;
    public Resources res;
    public Lev_ThisApplication app;
    public DateTimeHelper logger;

    /**
     * The wrapper's builder, contentView and positive, negative and neutral buttons are used
     * directly by showDialog, the render methods and the tasks.
     */
    public StyledAlertDialog dialog;

    /**
     * vroot and lvroot both point at the llSelectGotoPlace layout. vroot is the view used to post
     * work onto the UI thread's queue.
     */
    public View vroot;
    public LinearLayout lvroot;

    public TextView txtErrorCode, txtPrompt, txtSelectGotoPlace;
    public ProgressBar pb;

    public LinearLayout llPlace;
    public ToggleButton cbPlace;
    public LinearLayout llConfigSMS, llShowSatNav, llEnterETA, llDatetimeAdjust;

    /**
     * tbArriveETA's tag holds the current ETA as a Long or null. renderEta writes the same value
     * into the tags of txtETA and tbEditETA, and the ETA handlers read it back from those tags.
     */
    public ToggleButton tbEditETA;
    public TextView txtETA, editEtaText, adjustEtaText;
    public TextView txtGoogleMapsShoutsDirections;
    public ToggleButton tbShowSatNav, tbArriveETA;

    public Button btnMinus1Min, btnPlus1Min;
    public Button btnMinus1Hour, btnPlus1Hour;
    public Button btnMinus1Date, btnPlus1Date;
    public Button btnMinus1Month, btnPlus1Month;
    public Button btnMinus1Year, btnPlus1Year;
    public Button btnClearDatetime;

    public TextView txtDateAdjust;
    public Button minusFiveButton, plusFiveButton;
    public SeekBar sbDateAdjust;
    public TableRow trMonth, trYear;

    public LinearLayout llLateArriveAlert;
    public ToggleButton tbSendLateArriveAlert;
    public LinearLayout llLateArriveAlertdetail;
    public EditText editLateArriveAlert;
    /**
     * Their Integer tags 30, 60, 120 and 300, set in showDialog, are the delay choices. The click
     * handlers copy a tag into LateArriveAlarmDelay.
     */
    public RadioButton rbLate1, rbLate2, rbLate3, rbLate4;

    public ToggleButton tbEditMode;
    public TextView txtGoogleSmsRestrictions;
    public ToggleButton tbEnableSMS;
    public LinearLayout llEnabledSMS;
    public TextView txtNameForSMS;
    public EditText editPhoneNumberForSMS;
    public TextView txtSearchPhone;
    public LinearLayout llSearch;
    public TextView txtToPlace, txtFromPlace, txtFromContacts;

    public ToggleButton tbSendStartSMS;
    public EditText editStartSMS;
    public LinearLayout llStartSMS, llNearPlaceSMS, llEndSMS;
    public ToggleButton tbSendNearPlaceSMS;
    public LinearLayout llNearPlaceSMS_detail;
    public EditText editNearPlaceSMS;
    /**
     * Radius toggles whose Integer tags hold 500, 1000, 2000 and 5000 metres. renderSmsFields
     * checks the one whose tag equals the current radius.
     */
    public ToggleButton tb1, tb2, tb3, tb4;
    public ToggleButton tbSendEndSMS;
    public EditText editEndSMS;

    /**
     * Reads the application object and its logger, restarts the main activity's refresh timer and
     * picks the group colour. It then creates the database helper and shows the dialog
     * immediately. Any exception along the way is logged and not rethrown, so a failure can leave
     * the dialog unshown or partly built.
     */
    public GotoPlaceDialog(LocalDatabase.GroupPlacesTable.PlaceRow rc, LevActivity_Main.MobilityGroup groupPage, Context context)
    {
        String logPrefix = dialogName.concat(".NEW: ");

        c = AppContextHolder.appContext;
        res = c.getResources();

        app = (Lev_ThisApplication) c.getApplicationContext();
        logger = app.dateTimeHelper;

        PlaceRC = rc;
        this.groupPage = groupPage;

        // With no main activity, page and colourId both stay null, and the refresh timer is not
        // restarted.
        if (app.mainActivity != null) {

            app.mainActivity.restartRefreshTimer();

            GroupPage settings = this.groupPage.page;
            page = settings;

            // A group without page settings falls back to the icon set's default colour ID.
            if (settings != null) {
                colourId = settings.groupColour;
            } else {
                colourId = (long) app.iconSet.defaultColorID_int;
            }
        }

        try
        {
            if (PlaceRC != null) {
                logger.log(String.format("%s MyPlaceRC.PlaceID==%d, MyPlaceRC.PlaceLabel==%s", logPrefix, PlaceRC.placeId, PlaceRC.placeLabel));
            }

            // Created before showDialog because the server tasks started from the dialog's buttons
            // use it and close its connection when they finish.
            dbHelper = new DbOperations(app.config, app);

            if (app.isTrustedTransport)
                Label1_StartSMS_NearPlaceSMS_DefaultTemplate = res.getString(R.string.goto_default_sms_near_transport_only);

            // The passed context is used only as the host that showDialog builds the dialog on.
            showDialog(context);

        } catch (Exception e) {
            app.logError(logPrefix, e, null);
        }
    }

    /**
     * Redraws the place, ETA and SMS fields, re-reading PlaceRC first if it is set. Save and Clear
     * call it before storing, so the stored values match what the dialog shows. Exceptions are
     * logged, not rethrown.
     */
    public final void applyFieldChanges()
    {
        String logPrefix = String.format("%s.ApplyFieldChanges: ", dialogName);

        try {

            renderSelectGotoPlaceFields();

        } catch (Exception e) {
            app.logError(logPrefix, e, null);
        }
    }

    /**
     * Expands $ codes in a template by scanning it one character at a time: $A now, $M device
     * name, $m device label, $P PlaceLatLng, $p PlaceLabel, $g group label, $G group name, $D near
     * radius, $E ETA, $F free text. Any other code is copied unchanged. On an exception the error
     * is logged and an empty string is returned.
     */
    public final String formatSms(String fmt)
    {
        String ret = "";
        String logPrefix = String.format("%s.FormatSMS: ", dialogName);

        try {

            StringBuilder sb = new StringBuilder("");
            String extra;
            int srclen = fmt.length();

            logger.log(String.format("%s:format = %s, len = %d", logPrefix, fmt, srclen));

            for (int idx = 0; idx < srclen; idx++) {

                // This local c shadows the context field for the rest of the loop body.
                char c = fmt.charAt(idx);

                if (c == '$') {
                    // The character after '$' is consumed here, so the loop's own idx++ then moves
                    // past the code.
                    c = fmt.charAt(++idx);

                    // "$$" is written out as a single '$'
                    if (c != '$') {

                        // Each known code sets extra, which is appended once below. The continue
                        // after that append skips the plain-character append at the end of the
                        // loop.
                        switch (c) {

                            case 'A':
                                extra = logger.formatRecentShort(logger.nowUtcMillis(), "");
                                break;

                            case 'M':
                                // $M and $m become an empty string when the group has no page.
                                extra = groupPage.page == null ? "" : groupPage.page.groupController.deviceInfo.deviceName;
                                break;

                            case 'P':
                                extra = PlaceLatLng;
                                break;

                            case 'g':
                                extra = groupPage.groupLabel;
                                break;

                            case 'm':
                                extra = groupPage.page == null ? "" : groupPage.page.groupController.deviceInfo.deviceLabel;
                                break;

                            case 'p':
                                extra = PlaceLabel;
                                break;

                            // Whole kilometres come from integer division, so 2500 gives "2km" and
                            // 1000 gives "1km". Radii below 1000 use one decimal, so 500 gives
                            // "0.5km"; that separator follows the default locale because no locale
                            // is passed.
                            case 'D':
                                long nearDistance = StartSMS_NearPlaceSMS_RadiusMeters;

                                if (nearDistance >= 1000L) {
                                    extra = String.format("%dkm", nearDistance / 1000L);
                                } else {
                                    extra = String.format("%.1fkm", nearDistance / 1000.0F);
                                }

                                break;

                            case 'E':
                                // GotoETA_ms may be null here. The unknown-time resource string is
                                // passed as the second argument alongside it.
                                extra = logger.formatRecentShort(GotoETA_ms, res.getString(R.string.goto_unknown_time));
                                break;

                            case 'F':
                                extra = FreeTextLabel;
                                break;

                            case 'G':
                                extra = groupPage.groupName;
                                break;

                            default:
                                // unknown codes are kept as written
                                sb.append('$');
                                sb.append(c);
                                // Example: "$x" is written as "$x". The continue keeps the code
                                // character from being appended a second time by the
                                // plain-character path.
                                continue;
                        }

                        sb.append(extra);
                        continue;
                    }
                }

                // Plain characters land here, and so does the second '$' of a "$$" pair.
                sb.append(c);
            }

            ret = sb.toString();

            logger.log(String.format("%s:ret = %s", logPrefix, ret));

        } catch (Exception e) {
            app.logError(logPrefix, e, null);
        }

        return ret;
    }

    /**
     * Draws the ETA in each widget that shows it and writes the value into the tags of txtETA,
     * tbArriveETA and tbEditETA. It then copies that tag back into GotoETA_ms, so the tag holds
     * what Save later stores. It also refreshes the late-arrival controls. Every view it touches
     * must already be found; showDialog makes its first call only after they are.
     */
    public final void renderEta(Long gotoETA_ms)
    {
        String logPrefix = String.format("%s.renderETA: ", dialogName);

        StringBuilder sb = new StringBuilder("");

        if (gotoETA_ms == null)
            logger.log(logPrefix.concat("GotoETA_ms == null"));

        if (gotoETA_ms != null) {

            // The caption is measured from StartTime_ms. For example, opening the dialog at 10:00
            // with an ETA of 10:50 shows the now label plus formatInterval's rendering of 50
            // minutes.
            String roadEtaText = String.format("%s + %s", res.getString(R.string.goto_now), logger.formatInterval(StartTime_ms, gotoETA_ms));

            txtDateAdjust.setText(roadEtaText);

            long nowUTC = logger.nowUtcMillis();

            // Future ETA. Within a week it shows "EEE HH:mm", so an ETA three days ahead gives the
            // weekday and time. Further ahead it shows "EEE dd MMM". A second line gives the
            // remaining interval in brackets.
            if (gotoETA_ms > nowUTC) {
                logger.log(logPrefix.concat("GotoETA_ms > nowUTCms"));

                // t is the milliseconds still to go. The 604800000 below is 7 × 24 × 3600 × 1000,
                // one week.
                long t = (gotoETA_ms - nowUTC);

                // more than a week ahead shows the date, otherwise the time
                if (t > 604800000L) {
                    sb.append(String.format("%s", logger.formatMillis(gotoETA_ms, "EEE dd MMM")));
                } else {
                    sb.append(String.format("%s", logger.formatMillis(gotoETA_ms, "EEE HH:mm")));
                }

                sb.append("\n");
                sb.append(String.format("(%s %s)", res.getString(R.string.goto_in), logger.formatInterval(nowUTC, gotoETA_ms)));

            } else {
                // ETA now or past. The due label is shown with the same week rule, and the second
                // line gives how late it is, measured from the ETA to now.
                logger.log(logPrefix.concat("GotoETA_ms <= nowUTCms"));

                long t = (nowUTC - gotoETA_ms);

                if (t > 604800000L) {
                    sb.append(String.format("%s %s", res.getString(R.string.goto_due), logger.formatMillis(gotoETA_ms, "EEE dd MMM")));
                } else {
                    sb.append(String.format("%s %s", res.getString(R.string.goto_due), logger.formatMillis(gotoETA_ms, "EEE HH:mm")));
                }

                sb.append("\n");
                sb.append(String.format("%s %s", res.getString(R.string.goto_late), logger.formatInterval(gotoETA_ms, nowUTC)));
            }

            // A set ETA checks the arrive toggle and opens the adjust panel. Checking the toggle
            // is also what lets seek bar moves change the ETA.
            tbArriveETA.setChecked(true);
            app.updateToggleIcon(tbArriveETA);

            llDatetimeAdjust.setVisibility(View.VISIBLE);

        } else {
            // No ETA: shows the not-set text, closes the adjust panel, unchecks the arrive toggle
            // and shows a zero interval from StartTime_ms.
            sb.append(res.getString(R.string.goto_not_set));

            llDatetimeAdjust.setVisibility(View.GONE);

            tbArriveETA.setChecked(false);
            app.updateToggleIcon(tbArriveETA);

            String etaString = String.format("%s + %s", res.getString(R.string.goto_now), logger.formatInterval(StartTime_ms, StartTime_ms));

            txtDateAdjust.setText(etaString);
        }

        String s = sb.toString();

        ColourApplier.logMessage(logPrefix, "sb.toString() = ", s, logger);

        // The tags are written even when gotoETA_ms is null, and writing null is how the stored
        // ETA gets cleared.
        txtETA.setTag(gotoETA_ms);
        txtETA.setText(s);

        tbArriveETA.setTag(gotoETA_ms);

        String etaText = String.format("%s\n%s", res.getString(R.string.goto_eta), s);
        tbArriveETA.setText(etaText);

        tbEditETA.setTag(gotoETA_ms);
        tbEditETA.setTextOn(etaText);
        tbEditETA.setTextOff(etaText);
        tbEditETA.setText(etaText);

        // tbArriveETA ends up with the single-line form of the text, while tbEditETA keeps the
        // two-line form.
        String roadEtaText2 = etaText.replace("\n", " ");
        tbArriveETA.setText(roadEtaText2);

        // After this line GotoETA_ms equals the value just rendered, null included.
        GotoETA_ms = (Long) tbArriveETA.getTag();

        // The Integer tag unboxes and widens for the long comparison. A delay that matches none of
        // 30, 60, 120 or 300 checks no radio button, and none are unchecked here.
        if (LateArriveAlarmDelay == (Integer) rbLate1.getTag())
            rbLate1.setChecked(true);
        if (LateArriveAlarmDelay == (Integer) rbLate2.getTag())
            rbLate2.setChecked(true);
        if (LateArriveAlarmDelay == (Integer) rbLate3.getTag())
            rbLate3.setChecked(true);
        if (LateArriveAlarmDelay == (Integer) rbLate4.getTag())
            rbLate4.setChecked(true);

        tbSendLateArriveAlert.setChecked(SendLateArriveAlarm);
        app.updateToggleIcon(tbSendLateArriveAlert);

        // The late-arrival text is regenerated from its template on every render and overwrites
        // whatever editLateArriveAlert held.
        Label1_LateArrival = formatSms(Label1_LateArrival_Format);

        editLateArriveAlert.setText(Label1_LateArrival);
        editLateArriveAlert.setVisibility(SendLateArriveAlarm ? View.VISIBLE : View.GONE);

        llLateArriveAlertdetail.setVisibility(tbSendLateArriveAlert.isChecked() ? View.VISIBLE : View.GONE);
        // The whole late-arrival block is hidden after each render, whatever the settings drawn
        // above it.
        llLateArriveAlert.setVisibility(View.GONE);
    }

    /**
     * Moves the seek bar to the five-minute step at or below the gap between StartTime_ms and the
     * ETA, capped at the bar's max. No ETA, or an ETA not after StartTime_ms, gives step 0.
     * Example: a 47-minute gap is 2,820,000 ms, and 2,820,000 / 300,000 truncates to step 9.
     */
    public final void syncSeekBar(Long gotoETA_ms)
    {
        int seekBarSize;

        if (gotoETA_ms != null && StartTime_ms < gotoETA_ms)
        {
            long gap = gotoETA_ms - StartTime_ms;

            // one seek bar step per five minutes
            seekBarSize = (int) (gap / 300000L);

            int maxPb = sbDateAdjust.getMax();

            if (seekBarSize > maxPb)
                seekBarSize = maxPb;
        }
        else
        {
            seekBarSize = 0;
        }

        // SeekBar calls its change listener when the progress value changes. When the arrive
        // toggle is checked, that listener rewrites the ETA, so callers that need an exact value
        // call renderEta after this.
        sbDateAdjust.setProgress(seekBarSize);
    }

    /**
     * Maps seek bar step n to StartTime_ms plus (n + 1) × 5 minutes. The SMS texts are refreshed
     * only when the finger lifts, not on every move.
     */
    public SeekBar.OnSeekBarChangeListener sbDateAdjust_OnSeekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch( SeekBar seekBar ) {

                    renderSmsFields();
                }

                @Override
                public void onStartTrackingTouch( SeekBar seekBar ) {
                }

                @Override
                public void onProgressChanged(
                        SeekBar seekBar, int progress, boolean fromUser ) {

                    String logPrefix = dialogName.concat("sbDateAdjust_OnSeekBarChangeListener.onProgressChanged: ");

                    // With the arrive toggle off, moves are ignored. This includes the progress
                    // set by syncSeekBar while the dialog is built, before the ETA views are
                    // ready.
                    if (!tbArriveETA.isChecked())
                        return;

                    Long et = (Long) tbArriveETA.getTag();

                    logger.log(String.format("%s progess = %d", logPrefix, progress));

                    // Example: progress 9 gives 300,000 × 10 = 3,000,000 ms, an ETA 50 minutes
                    // after StartTime_ms. A 47-minute ETA synced to step 9 would therefore read
                    // back as 50 minutes if this listener ran on its own.
                    long AutoClockTimeAdjustment = 300000L * (progress + 1);

                    et = StartTime_ms + AutoClockTimeAdjustment;
                    renderEta(et);
                }
            };

    /**
     * Shared by every plus and minus button and by the clear button. The clicked button's tag is
     * read as a step in milliseconds and added to the ETA held in tbArriveETA's tag.
     * btnClearDatetime has a null tag, which clears the ETA.
     */
    public View.OnClickListener btnDateAdjust_OnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick (View v)
        {
            String logPrefix = dialogName.concat("btnDateAdjust_OnClickListener.onClick: ");

            Long adj = (Long) tbArriveETA.getTag();
            Long msadj = (Long) v.getTag();

            Long adj2 = null;

            if (msadj == null)
                logger.log(logPrefix.concat("msadj == null"));
            else
                logger.log(String.format("%s msadj == %d", logPrefix, msadj));

            // If the step or the current ETA is null, adj2 stays null and the ETA is cleared
            // below. So the step buttons cannot create an ETA; one must be set first.
            if ((msadj != null) && (adj != null))
            {
                adj2 = msadj + adj.longValue();

                // an adjustment into the past is undone
                if (adj2 < logger.nowUtcMillis())
                {
                    // Subtracting the step puts the ETA back where it was. Example: with an ETA 30
                    // minutes ahead, the minus-one-hour step lands in the past, so the ETA stays
                    // 30 minutes ahead.
                    adj2 = adj2 - msadj;
                }
            }

            if (tbArriveETA.getTag() == null)
                logger.log(logPrefix.concat("cbArriveETA.getTag() == null"));

            // The seek bar is synced first and renderEta runs after it. Syncing may fire the seek
            // listener and snap the ETA to a five-minute step; the later renderEta restores the
            // exact adjusted value.
            syncSeekBar( adj2 );
            renderEta( adj2 );
            renderSmsFields();

            // Only the clear button reaches this branch: it also closes the adjust panel and
            // unchecks tbEditETA.
            if (msadj == null)
            {
                llDatetimeAdjust.setVisibility( View.GONE );
                tbEditETA.setChecked( false );
            }
        }
    };

    /**
     * Loads the goto settings from groupPage.localGroup and picks the title and mode from the
     * stored place and PlaceRC. It builds and shows the dialog with Save, Clear and Close, finds
     * each view and attaches its handler, then renders everything. Views are found before the
     * render calls that write to them, which is why the first renderEta comes only after the ETA
     * and late-arrival views exist.
     */
    public final void showDialog(final Context con)
    {
        final String logPrefix = dialogName.concat(".showDialog: ");

        c = AppContextHolder.appContext;
        res = c.getResources();

        SaveString = res.getString(R.string.btn_save);
        ClearString = res.getString(R.string.btn_clear);
        CloseString = res.getString(R.string.btn_close);

        groupPage.describe();

        // One start time per showing. The seek bar positions and the "now +" captions are all
        // relative to it.
        StartTime_ms = logger.nowUtcMillis();

        GotoPlaceChanged = false;

        Label1_LateArrival_Default = res.getString(R.string.goto_default_sms_late_arrival);
        Label1_StartSMS_FreeText_DefaultTemplate = res.getString(R.string.goto_default_sms_start_freetext);
        res.getString(R.string.goto_default_sms_start_freetext_no_eta);

        Label1_StartSMS_DefaultTemplate = res.getString(R.string.goto_default_sms_start);
        res.getString(R.string.goto_default_sms_start_no_eta);

        Label1_StartSMS_NearPlaceSMS_DefaultTemplate = res.getString(R.string.goto_default_sms_near);

        Label1_EndSMS_FreeText_DefaultTemplate = res.getString(R.string.goto_default_sms_end_freetext);
        Label1_EndSMS_DefaultTemplate = res.getString(R.string.goto_default_sms_end);

        // A null stored value keeps the default declared on the field, for the place id, late
        // delay, phone, start text and radius. The other stored values are taken as they are, null
        // included.
        SelectedPlaceID = groupPage.localGroup.placeId == null ? SelectedPlaceID : groupPage.localGroup.placeId;
        PlaceLabel = groupPage.localGroup.placeLabel;
        PlaceLatLng = groupPage.localGroup.placeDetail;
        PlaceEndText = groupPage.localGroup.placeExtra;
        PlaceAddress = groupPage.localGroup.placeAddress;
        FreeTextLabel = groupPage.localGroup.freeText;
        GotoETA_ms = groupPage.localGroup.etaMs;
        // Flags are stored as 1/0 longs, and any nonzero value counts as on.
        SendLateArriveAlarm = groupPage.localGroup.sendLateArrive.longValue() != 0L;
        // Templates always come from the resource defaults. Only the generated message texts are
        // read back from the stored record.
        Label1_LateArrival_Format = Label1_LateArrival_Default;
        Label1_LateArrival = groupPage.localGroup.lateArriveSmsText;
        LateArriveAlarmDelay = groupPage.localGroup.lateArriveDelaySec == null ? LateArriveAlarmDelay : groupPage.localGroup.lateArriveDelaySec;
        Save = groupPage.localGroup.smsEnabled.longValue() != 0L;
        SMS_Name = groupPage.localGroup.smsName;
        SMS_PhoneNum = groupPage.localGroup.smsPhone == null ? SMS_PhoneNum : groupPage.localGroup.smsPhone;
        StartSMS_Send = groupPage.localGroup.startSmsEnabled.longValue() != 0L;
        StartSMS_FreeTextFormat = Label1_StartSMS_FreeText_DefaultTemplate;
        StartSMS_Format = Label1_StartSMS_DefaultTemplate;
        StartSMS_FreeText = groupPage.localGroup.startSmsText == null ? StartSMS_FreeText : groupPage.localGroup.startSmsText;
        StartSMS_NearPlaceSMS_Send = groupPage.localGroup.nearPlaceSmsEnabled.longValue() != 0L;
        StartSMS_NearPlaceSMS_Format = Label1_StartSMS_NearPlaceSMS_DefaultTemplate;
        StartSMS_NearPlaceSMS_FreeText = groupPage.localGroup.nearPlaceSmsText;
        StartSMS_NearPlaceSMS_RadiusMeters = groupPage.localGroup.nearDistanceM == null ? StartSMS_NearPlaceSMS_RadiusMeters : groupPage.localGroup.nearDistanceM;
        StartSMS_EndSMS_Send = groupPage.localGroup.endSmsEnabled.longValue() != 0L;
        StartSMS_EndSMS_FreeTextFormat = Label1_EndSMS_FreeText_DefaultTemplate;
        StartSMS_EndSMS_Format = Label1_EndSMS_DefaultTemplate;
        StartSMS_EndSMS_FreeText = groupPage.localGroup.endSmsText;

        int selectMode;

        // With a stored place, there are three cases. No PlaceRC edits the stored goto (mode 1). A
        // PlaceRC for the same place also edits it (mode 1). A different PlaceRC switches the goto
        // to that place with its ETA cleared (mode 0).
        if (SelectedPlaceID != 0L) {

            if (PlaceRC == null)
            {
                DialogTitle = String.format("%s : %s", res.getString(R.string.places_menu_edit_goto), PlaceLabel);
                selectMode = 1;
            }
            else if (SelectedPlaceID.longValue() != PlaceRC.placeId.longValue())
            {
                // Extra and address for the new place are filled in later from PlaceRC by
                // renderSelectGotoPlaceFields.
                SelectedPlaceID = PlaceRC.placeId;
                PlaceLabel = PlaceRC.placeLabel;
                PlaceLatLng = PlaceRC.placeDetail;

                GotoETA_ms = null;

                DialogTitle = String.format("%s : %s", res.getString(R.string.places_menu_new_goto), PlaceLabel);
                selectMode = 0;
            }
            else
            {
                DialogTitle = String.format("%s : %s", res.getString(R.string.places_menu_edit_goto), PlaceLabel);
                selectMode = 1;
            }
        }
        else
        {
            // With no stored place and no PlaceRC, this returns before any dialog is built, so
            // nothing is shown.
            if (PlaceRC == null)
                return;

            // With no stored place, starts a goto to PlaceRC with no ETA (mode 0).
            SelectedPlaceID = PlaceRC.placeId;
            PlaceLabel = PlaceRC.placeLabel;
            PlaceLatLng = PlaceRC.placeDetail;

            GotoETA_ms = null;

            DialogTitle = String.format("%s : %s", res.getString(R.string.places_menu_goto), PlaceLabel);
            selectMode = 0;
        }

        // The dialog is built from the dialog_goto_place layout. Save gets no listener here; its
        // handler is attached to dialog.positiveButton after show().
        dialog = new StyledAlertDialog (con, R.layout.dialog_goto_place) ;
        dialog.builder.setTitle(DialogTitle);
        dialog.dialog = dialog.builder
                .setView(dialog.contentView)
                .setPositiveButton(SaveString, null)
                .setNegativeButton(ClearString,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface di, int id) {
                                // Clear ends the goto. It sends the end SMS when every SMS
                                // condition holds, resets the place to none, and writes that state
                                // to localGroup, the local database and the server.
                                String logPrefix = String.format("%s.ClearClick: ", dialogName);

                                try
                                {
                                    app.logAction(logPrefix, "action ClearClick", ActionLog.clickEvent);
                                    // Redraws first so any PlaceRC values are current before they
                                    // are stored below.
                                    applyFieldChanges();

                                    GotoETA_ms = null;
                                    renderEta(null);

                                    logger.log(String.format("%s:SelectGotoPlaceID = %d, SelectGotoPlaceLabel = %s", logPrefix, SelectedPlaceID, PlaceLabel));

                                    // Cleared before the send below, so the stamp ends up set only
                                    // when an end message is actually handed off.
                                    groupPage.localGroup.endSmsSentAt = null;

                                    // notify far end
                                    if (app.isBlocked && (SelectedPlaceID > 0L) && (SMS_PhoneNum.length() > 0) && (StartSMS_EndSMS_FreeText.length() > 0) && Save && StartSMS_EndSMS_Send) {
                                        // Sends only when all of these hold: app.isBlocked is set,
                                        // a place is chosen, a phone number and end text exist,
                                        // SMS is enabled and the end message is on. Place id 1
                                        // uses the free-text end template; other ids use the place
                                        // template.
                                        StartSMS_EndSMS_FreeText = formatSms(SelectedPlaceID.longValue() == 1L ? StartSMS_EndSMS_FreeTextFormat : StartSMS_EndSMS_Format);

                                        Lev_ThisApplication.SendSmsRunnable smsTask = app.new SendSmsRunnable( SMS_PhoneNum, StartSMS_EndSMS_FreeText );

                                        // Sending runs in the background. The sent time is stamped
                                        // at once, without waiting for any result.
                                        app.runInBackground( smsTask );
                                        groupPage.localGroup.endSmsSentAt = logger.nowUtcMillis();
                                    }

                                    // The place is reset only after the message is built, so $P
                                    // and $p still name the place being left.
                                    SelectedPlaceID = 0L;
                                    PlaceRC = null;
                                    PlaceLabel = res.getString(R.string.goto_none);

                                    // With PlaceRC now null, this re-render keeps the none label
                                    // and hides the ETA entry.
                                    renderSelectGotoPlaceFields();

                                    // The remaining fields are copied unchanged, so the SMS
                                    // contact and settings survive a clear. The late, start and
                                    // near sent stamps are reset, and the end stamp keeps what was
                                    // set above.
                                    groupPage.localGroup.placeId = SelectedPlaceID;
                                    groupPage.localGroup.placeLabel = PlaceLabel;
                                    groupPage.localGroup.placeDetail = PlaceLatLng;
                                    groupPage.localGroup.placeExtra = PlaceEndText;
                                    groupPage.localGroup.placeAddress = PlaceAddress;
                                    groupPage.localGroup.freeText = FreeTextLabel;
                                    groupPage.localGroup.etaMs = GotoETA_ms;
                                    groupPage.localGroup.sendLateArrive = SendLateArriveAlarm ? 1L : 0L;

                                    groupPage.localGroup.lateArriveSmsSentAt = null;
                                    groupPage.localGroup.lateArriveSmsFormat = Label1_LateArrival_Format;
                                    groupPage.localGroup.lateArriveSmsText = Label1_LateArrival;
                                    groupPage.localGroup.lateArriveDelaySec = LateArriveAlarmDelay;

                                    groupPage.localGroup.smsEnabled = Save ? 1L : 0L;
                                    groupPage.localGroup.smsName = SMS_Name;
                                    groupPage.localGroup.smsPhone = SMS_PhoneNum;
                                    groupPage.localGroup.startSmsEnabled = StartSMS_Send ? 1L : 0L;

                                    groupPage.localGroup.startSmsSentAt = null;
                                    groupPage.localGroup.startSmsFormat = StartSMS_Format;
                                    groupPage.localGroup.startSmsFreeTextFormat = StartSMS_FreeTextFormat;
                                    groupPage.localGroup.startSmsText = StartSMS_FreeText;
                                    groupPage.localGroup.nearPlaceSmsEnabled = StartSMS_NearPlaceSMS_Send ? 1L : 0L;

                                    groupPage.localGroup.nearPlaceSmsSentAt = null;
                                    groupPage.localGroup.nearPlaceSmsFormat = StartSMS_NearPlaceSMS_Format;
                                    groupPage.localGroup.nearPlaceSmsText = StartSMS_NearPlaceSMS_FreeText;
                                    groupPage.localGroup.nearDistanceM = StartSMS_NearPlaceSMS_RadiusMeters;
                                    groupPage.localGroup.endSmsEnabled = StartSMS_EndSMS_Send ? 1L : 0L;

                                    groupPage.localGroup.endSmsFormat = StartSMS_EndSMS_Format;
                                    groupPage.localGroup.endSmsFreeTextFormat = StartSMS_EndSMS_FreeTextFormat;
                                    groupPage.localGroup.endSmsText = StartSMS_EndSMS_FreeText;

                                    // The local record is written first, then the page reloads,
                                    // then the server task runs. That task reads SelectedPlaceID,
                                    // PlaceLabel, FreeTextLabel and GotoETA_ms, which are by now
                                    // 0, the none label, unchanged and null.
                                    app.localDatabase.groupRegisterLocal.update( groupPage.localGroup );
                                    groupPage.loadGroupRecords();

                                    new UpdateGotoPlaceTask().execute("");

                                    // Redraws the places menu so it reflects the cleared goto.
                                    groupPage.page.groupController.placesSection.renderMenuButtons();
                                }
                                catch (Exception e)
                                {
                                    app.logError(logPrefix, e, null);
                                }
                            }
                        })
                .setNeutralButton(CloseString,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface di, int id)
                            {
                                // Close dismisses the dialog. If the last server save marked the
                                // goto as changed, it shows that place and navigates to it before
                                // resetting the places section's selection.
                                String logPrefix = String.format("%s.CloseClick: ", dialogName);

                                try
                                {
                                    app.logAction(logPrefix, "action CloseClick", ActionLog.clickEvent);

                                    logger.log(logPrefix);
                                    dialog.dismiss ();

                                    // GotoPlaceChanged is true only after a successful
                                    // UpdateGotoPlaceTask for a place id above 1 with the sat-nav
                                    // toggle checked.
                                    if (GotoPlaceChanged) {
                                        groupPage.page.groupController.placesSection.showDetail(SelectedPlaceID, false);
                                        groupPage.page.groupController.placesSection.navigateToPlace();
                                    }

                                    // Runs whether or not navigation started: the detail returns
                                    // to place 0 and the selection is cleared.
                                    groupPage.page.groupController.placesSection.showDetail(0L, false);
                                    groupPage.page.groupController.placesSection.selectedPlace = null;
                                    groupPage.page.groupController.placesSection.renderMenuButtons();
                                }
                                catch (Exception e)
                                {
                                    app.logError(logPrefix, e, null);
                                }
                            }
                        })
                .create ();

        // Shown here so the content views can be found and coloured. It is shown again near the
        // end, once every widget is wired.
        dialog.show () ;

        // Both root fields point at the same layout. vroot must be set before the place-row
        // runnable is posted to it below.
        vroot = lvroot = dialog.contentView.findViewById(R.id.llSelectGotoPlace);

        // Colours the dialog with the group colour picked in the constructor.
        ColourApplier.applyColour(colourId, dialog);

        // Save stores the current fields and ETA into localGroup with every sent stamp reset. It
        // sends the start SMS when its conditions hold, then updates the local database and the
        // server.
        dialog.positiveButton.setOnClickListener(new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View v)
                    {
                        String logPrefix = String.format("%s.SaveClick: ", dialogName);

                        try
                        {
                            app.logAction(logPrefix, "action SaveClick", ActionLog.clickEvent);
                            applyFieldChanges();

                            // The ETA comes from the arrive toggle's tag, the value renderEta last
                            // drew.
                            GotoETA_ms = (Long) tbArriveETA.getTag();

                            logger.log(String.format("%s:SelectGotoPlaceID = %d, SelectGotoPlaceLabel = %s", logPrefix, SelectedPlaceID, PlaceLabel));

                            groupPage.localGroup.placeId = SelectedPlaceID;
                            groupPage.localGroup.placeLabel = PlaceLabel;
                            groupPage.localGroup.placeDetail = PlaceLatLng;
                            groupPage.localGroup.placeExtra = PlaceEndText;
                            groupPage.localGroup.placeAddress = PlaceAddress;
                            groupPage.localGroup.freeText = FreeTextLabel;
                            groupPage.localGroup.etaMs = GotoETA_ms;
                            groupPage.localGroup.sendLateArrive = SendLateArriveAlarm ? 1L : 0L;

                            // Every sent-at stamp is reset here. Only the start stamp can be set
                            // again, further down.
                            groupPage.localGroup.lateArriveSmsSentAt = null;
                            groupPage.localGroup.lateArriveSmsFormat = Label1_LateArrival_Format;
                            groupPage.localGroup.lateArriveSmsText = Label1_LateArrival;
                            groupPage.localGroup.lateArriveDelaySec = LateArriveAlarmDelay;

                            groupPage.localGroup.smsEnabled = Save ? 1L : 0L;
                            groupPage.localGroup.smsName = SMS_Name;
                            groupPage.localGroup.smsPhone = SMS_PhoneNum;
                            groupPage.localGroup.startSmsEnabled = StartSMS_Send ? 1L : 0L;

                            groupPage.localGroup.startSmsSentAt = null;
                            groupPage.localGroup.startSmsFormat = StartSMS_Format;
                            groupPage.localGroup.startSmsFreeTextFormat = StartSMS_FreeTextFormat;
                            groupPage.localGroup.startSmsText = StartSMS_FreeText;
                            groupPage.localGroup.nearPlaceSmsEnabled = StartSMS_NearPlaceSMS_Send ? 1L : 0L;

                            groupPage.localGroup.nearPlaceSmsSentAt = null;
                            groupPage.localGroup.nearPlaceSmsFormat = StartSMS_NearPlaceSMS_Format;
                            groupPage.localGroup.nearPlaceSmsText = StartSMS_NearPlaceSMS_FreeText;
                            groupPage.localGroup.nearDistanceM = StartSMS_NearPlaceSMS_RadiusMeters;
                            groupPage.localGroup.endSmsEnabled = StartSMS_EndSMS_Send ? 1L : 0L;

                            groupPage.localGroup.endSmsSentAt = null;
                            groupPage.localGroup.endSmsFormat = StartSMS_EndSMS_Format;
                            groupPage.localGroup.endSmsFreeTextFormat = StartSMS_EndSMS_FreeTextFormat;
                            groupPage.localGroup.endSmsText = StartSMS_EndSMS_FreeText;

                            // Notify far end
                            if (app.isBlocked && (SelectedPlaceID > 0L) && (SMS_PhoneNum.length() > 0) && (StartSMS_FreeText.length() > 0) && Save && StartSMS_Send)
                            {
                                // Same conditions as the end message in Clear, but for the start
                                // message. The text is rebuilt from the free-text template for
                                // place id 1 and from the place template otherwise.
                                StartSMS_FreeText = formatSms(SelectedPlaceID.longValue() == 1L ? StartSMS_FreeTextFormat : StartSMS_Format);

                                Lev_ThisApplication.SendSmsRunnable smsTask = app.new SendSmsRunnable( SMS_PhoneNum, StartSMS_FreeText );

                                app.runInBackground( smsTask );
                                // Stamped before the local update below, so the stored record
                                // carries the send time.
                                groupPage.localGroup.startSmsSentAt = logger.nowUtcMillis();
                            }

                            app.localDatabase.groupRegisterLocal.update( groupPage.localGroup );
                            // the page shows the goto as it is stored
                            groupPage.loadGroupRecords();

                            // The server save runs after the local write. Its outcome is shown
                            // inside the dialog by the task's onPostExecute.
                            new UpdateGotoPlaceTask().execute("");
                            groupPage.page.groupController.placesSection.renderMenuButtons();
                        }
                        catch (Exception e)
                        {
                            app.logError(logPrefix, e, null);
                        }
                    }
                }
        );

        // The status, error, prompt, progress and several section views start hidden. Later
        // renders and the tasks show them as needed.
        txtSelectGotoPlace = dialog.contentView.findViewById(R.id.txtSelectGotoPlace);
        txtSelectGotoPlace.setVisibility(View.GONE);
        txtErrorCode = dialog.contentView.findViewById(R.id.txtError);
        txtErrorCode.setVisibility(View.GONE);
        txtPrompt = dialog.contentView.findViewById(R.id.txtPrompt);
        txtPrompt.setVisibility(View.GONE);
        pb = dialog.contentView.findViewById(R.id.progressBar);
        pb.setVisibility(View.GONE);
        llPlace = dialog.contentView.findViewById(R.id.llPlace);
        llPlace.setVisibility(View.GONE);
        cbPlace = dialog.contentView.findViewById(R.id.tbPlace);
        llConfigSMS = dialog.contentView.findViewById(R.id.llConfigSMS);
        llConfigSMS.setVisibility(View.GONE);
        llShowSatNav = dialog.contentView.findViewById(R.id.llShowSatNav);
        llShowSatNav.setVisibility(View.VISIBLE);
        llEnterETA = dialog.contentView.findViewById(R.id.llEnterETA);
        llEnterETA.setVisibility(View.GONE);
        llDatetimeAdjust = dialog.contentView.findViewById(R.id.llDatetimeAdjust);
        llDatetimeAdjust.setVisibility(View.GONE);

        // With a place row, a PlaceRcUpdateRunnable is posted to the root view's queue rather than
        // run inline, so it runs later on the UI thread. A null root is only logged.
        if (PlaceRC != null) {
            String getPlacePrefix = String.format("%s.GetMyGroupPlace_FromLocal: ", dialogName);

            try {
                logger.log(getPlacePrefix.concat("Start"));

                View root = vroot;

                if (root == null) {
                    logger.log(getPlacePrefix.concat("vroot == null"));
                } else {
                    root.post(new PlaceRcUpdateRunnable(this, getPlacePrefix));
                }
            } catch (Exception e) {
                app.logError(getPlacePrefix, e, null);
            }
        }

        txtGoogleMapsShoutsDirections =  dialog.contentView.findViewById(R.id.txtGoogleMapsShoutsDirections);
        tbShowSatNav =  dialog.contentView.findViewById(R.id.tbShowSatNav);
        // The sat-nav toggle only shows or hides the directions note. Its checked state is read by
        // UpdateGotoPlaceTask to decide whether Close navigates.
        tbShowSatNav.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;

                app.updateToggleIcon( tb );
                txtGoogleMapsShoutsDirections.setVisibility( (tbShowSatNav.isChecked() ? View.VISIBLE : View.GONE) );
            }
        });
        tbShowSatNav.setChecked( false );
        app.updateToggleIcon( tbShowSatNav );
        txtGoogleMapsShoutsDirections.setVisibility( (tbShowSatNav.isChecked() ? View.VISIBLE : View.GONE) );

        tbArriveETA = dialog.contentView.findViewById(R.id.tbArriveETA);
        // Turning the arrive toggle on reuses the ETA in its tag, or proposes now plus one hour
        // (3,600,000 ms) when there is none. Turning it off leaves gotoETA_ms null, and rendering
        // null clears the ETA.
        tbArriveETA.setOnClickListener( new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ToggleButton tb = (ToggleButton) v;
                                                Long gotoETA_ms = null;

                                                app.updateToggleIcon( tb );

                                                if (tb.isChecked()) {
                                                    llDatetimeAdjust.setVisibility(View.VISIBLE);

                                                    logger.log(logPrefix.concat("tbArriveETA.onClick: VISIBLE"));

                                                    if (tbArriveETA.getTag() == null)
                                                        ColourApplier.logMessage(logPrefix, "tbArriveETA.onClick: ", "tbArriveETA.getTag() == null", logger);

                                                    if (GotoETA_ms == null)
                                                        ColourApplier.logMessage(logPrefix, "tbArriveETA.onClick: ", "SelectGotoETA_ms == null", logger);

                                                    GotoETA_ms = (Long) tbArriveETA.getTag();

                                                    if (GotoETA_ms == null)
                                                        GotoETA_ms = logger.nowUtcMillis() + 3600000L;

                                                    gotoETA_ms = GotoETA_ms;

                                                } else {
                                                    llDatetimeAdjust.setVisibility(View.GONE);
                                                }

                                                renderEta(gotoETA_ms);
                                            }
                                        }
        );
        // Starts unchecked, so seek bar changes made during setup are ignored until renderEta
        // checks it for a set ETA.
        tbArriveETA.setChecked( false );
        app.updateToggleIcon( tbArriveETA );

        adjustEtaText = dialog.contentView.findViewById(R.id.txtAdjETA);
        // Tapping the adjust text toggles the adjust panel. Opening the panel loads the ETA from
        // txtETA's tag, or proposes now plus one hour, and renders it. Either way the SMS texts
        // are refreshed so $E follows the ETA.
        adjustEtaText.setOnClickListener( new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (llDatetimeAdjust.getVisibility() != View.VISIBLE) {
                                                    llDatetimeAdjust.setVisibility(View.VISIBLE);

                                                    logger.log(logPrefix.concat("txtAdjETA.onClick: VISIBLE"));

                                                    if (txtETA.getTag() == null)
                                                        ColourApplier.logMessage(logPrefix, "txtAdjETA.onClick: ", "txtETA.getTag() == null", logger);

                                                    if (GotoETA_ms == null)
                                                        ColourApplier.logMessage(logPrefix, "txtAdjETA.onClick: ", "SelectGotoETA_ms == null", logger);

                                                    GotoETA_ms = (Long) txtETA.getTag();

                                                    if (GotoETA_ms == null)
                                                        GotoETA_ms = logger.nowUtcMillis() + 3600000L;

                                                    renderEta(GotoETA_ms);

                                                } else {
                                                    logger.log(logPrefix.concat("txtAdjETA.onClick: GONE"));
                                                    llDatetimeAdjust.setVisibility(View.GONE);
                                                }

                                                renderSmsFields();
                                            }
                                        }
        );

        // Hidden from the start. When tapped it behaves like the adjust text but also keeps its
        // own checked state in step with the panel.
        tbEditETA = dialog.contentView.findViewById(R.id.tbEditETA);
        tbEditETA.setVisibility(View.GONE);
        tbEditETA.setOnClickListener( new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (llDatetimeAdjust.getVisibility() != View.VISIBLE) {
                                                    llDatetimeAdjust.setVisibility(View.VISIBLE);
                                                    tbEditETA.setChecked(true);

                                                    logger.log(logPrefix.concat("tbEditETA.onClick: VISIBLE"));

                                                    if (txtETA.getTag() == null)
                                                        ColourApplier.logMessage(logPrefix, "tbEditETA.onClick: ", "txtETA.getTag() == null", logger);

                                                    if (GotoETA_ms == null)
                                                        ColourApplier.logMessage(logPrefix, "tbEditETA.onClick: ", "SelectGotoETA_ms == null", logger);

                                                    GotoETA_ms = (Long) txtETA.getTag();

                                                    if (GotoETA_ms == null)
                                                        GotoETA_ms = logger.nowUtcMillis() + 3600000L;

                                                    renderEta(GotoETA_ms);

                                                } else {
                                                    logger.log(logPrefix.concat("tbEditETA.onClick: GONE"));
                                                    llDatetimeAdjust.setVisibility(View.GONE);
                                                    tbEditETA.setChecked(false);
                                                }

                                                renderSmsFields();
                                            }
                                        }
        );

        // Same behaviour as the adjust text: it toggles the panel, proposes now plus one hour when
        // no ETA is tagged, and refreshes the SMS texts.
        editEtaText = dialog.contentView.findViewById(R.id.txtEditETA);
        editEtaText.setOnClickListener( new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (llDatetimeAdjust.getVisibility() != View.VISIBLE) {
                                                    llDatetimeAdjust.setVisibility(View.VISIBLE);

                                                    logger.log(logPrefix.concat("txtEditETA.onClick: VISIBLE"));

                                                    if (txtETA.getTag() == null)
                                                        ColourApplier.logMessage(logPrefix, "txtEditETA.onClick: ", "txtETA.getTag() == null", logger);

                                                    if (GotoETA_ms == null)
                                                        ColourApplier.logMessage(logPrefix, "txtEditETA.onClick: ", "SelectGotoETA_ms == null", logger);

                                                    GotoETA_ms = (Long) txtETA.getTag();

                                                    if (GotoETA_ms == null)
                                                        GotoETA_ms = logger.nowUtcMillis() + 3600000L;

                                                    renderEta(GotoETA_ms);

                                                } else {
                                                    logger.log(logPrefix.concat("txtEditETA.onClick: GONE"));
                                                    llDatetimeAdjust.setVisibility(View.GONE);
                                                }

                                                renderSmsFields();
                                            }
                                        }
        );

        // Found before renderEta's first call, which writes both the text and the tag.
        txtETA = dialog.contentView.findViewById(R.id.txtETA);

        llLateArriveAlert = dialog.contentView.findViewById(R.id.llLateArriveAlert);
        llLateArriveAlert.setVisibility(View.GONE);
        tbSendLateArriveAlert = dialog.contentView.findViewById(R.id.tbSendLateArriveAlert);
        // Flips SendLateArriveAlarm rather than reading the toggle, then re-renders. The re-render
        // sets the toggle back from the flag, so the two cannot drift apart.
        tbSendLateArriveAlert.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;
                app.updateToggleIcon( tb );

                SendLateArriveAlarm = !SendLateArriveAlarm;

                renderEta(GotoETA_ms);
            }
         }
        );
        app.updateToggleIcon( tbSendLateArriveAlert );
        llLateArriveAlertdetail = dialog.contentView.findViewById(R.id.llLateArriveAlertdetail);
        llLateArriveAlertdetail.setVisibility( (tbSendLateArriveAlert.isChecked() ? View.VISIBLE : View.GONE) );
        editLateArriveAlert = dialog.contentView.findViewById(R.id.editLateArriveAlert);

        rbLate1 = dialog.contentView.findViewById(R.id.rbLate1);
        rbLate2 = dialog.contentView.findViewById(R.id.rbLate2);
        rbLate3 = dialog.contentView.findViewById(R.id.rbLate3);
        rbLate4 = dialog.contentView.findViewById(R.id.rbLate4);

        // Integer tags. The click handlers copy them into LateArriveAlarmDelay, and renderEta
        // compares the delay against them.
        rbLate1.setTag( 30);
        rbLate2.setTag( 60);
        rbLate3.setTag( 120);
        rbLate4.setTag( 300);

        // Each radio button sets the delay from its own tag and re-renders, which updates the
        // checked state and the regenerated alert text.
        rbLate1.setOnClickListener( new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            LateArriveAlarmDelay = (Integer)rbLate1.getTag();

                                            renderEta(GotoETA_ms);
                                        }
                                    }
        );

        rbLate2.setOnClickListener( new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            LateArriveAlarmDelay = (Integer)rbLate2.getTag();

                                            renderEta(GotoETA_ms);
                                        }
                                    }
        );

        rbLate3.setOnClickListener( new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            LateArriveAlarmDelay = (Integer)rbLate3.getTag();

                                            renderEta(GotoETA_ms);
                                        }
                                    }
        );

        rbLate4.setOnClickListener( new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            LateArriveAlarmDelay = (Integer)rbLate4.getTag();

                                            renderEta(GotoETA_ms);
                                        }
                                    }
        );

        txtDateAdjust =  dialog.contentView.findViewById(R.id.txtDateAdjust);
        // Hidden, although renderEta still writes the "now +" caption into it.
        txtDateAdjust.setVisibility(View.GONE);

        minusFiveButton =  dialog.contentView.findViewById(R.id.btnMinus);
        plusFiveButton =  dialog.contentView.findViewById(R.id.btnPlus);

        // Five-minute steps (±300,000 ms) for the minus and plus buttons, which share the adjust
        // listener.
        ColourApplier.applyTimeStep(logger, -300000L, minusFiveButton);
        ColourApplier.applyTimeStep(logger, 300000L, plusFiveButton);

        minusFiveButton.setOnClickListener(btnDateAdjust_OnClickListener);
        plusFiveButton.setOnClickListener(btnDateAdjust_OnClickListener);

        sbDateAdjust =  dialog.contentView.findViewById(R.id.sbDateAdjust);
        // Attached before syncSeekBar, so the initial progress passes through this listener; it is
        // ignored because the arrive toggle is still off.
        sbDateAdjust.setOnSeekBarChangeListener(sbDateAdjust_OnSeekBarChangeListener);

        // Positions the seek bar for the loaded ETA before the first render.
        syncSeekBar(GotoETA_ms);

        if (GotoETA_ms == null)
            logger.log( logPrefix.concat("SelectGotoETA_ms == null") );

        // First render. Every view renderEta touches now exists.
        renderEta(GotoETA_ms);

        btnMinus1Min =  dialog.contentView.findViewById(R.id.btnMinusMinute);
        btnPlus1Min =  dialog.contentView.findViewById(R.id.btnPlusMinute);

        btnMinus1Hour =  dialog.contentView.findViewById(R.id.btnMinusHour);
        btnPlus1Hour =  dialog.contentView.findViewById(R.id.btnPlusHour);

        btnMinus1Date =  dialog.contentView.findViewById(R.id.btnMinusDate);
        btnPlus1Date =  dialog.contentView.findViewById(R.id.btnPlusDate);

        btnMinus1Month =  dialog.contentView.findViewById(R.id.btnMinusMonth);
        btnPlus1Month =  dialog.contentView.findViewById(R.id.btnPlusMonth);

        btnMinus1Year =  dialog.contentView.findViewById(R.id.btnMinusYear);
        btnPlus1Year =  dialog.contentView.findViewById(R.id.btnPlusYear);

        btnClearDatetime =  dialog.contentView.findViewById(R.id.btnClearDatetime);

        // The month and year rows are hidden, but their buttons below are still given steps and
        // listeners.
        trMonth =  dialog.contentView.findViewById(R.id.trMonth);
        trMonth.setVisibility(View.GONE);

        trYear =  dialog.contentView.findViewById(R.id.trYear);
        trYear.setVisibility(View.GONE);

        // Step sizes: 5 minutes (300,000), 1 hour (3,600,000), 1 day (86,400,000), 30 days
        // (2,592,000,000) and 365 days (31,536,000,000). The "Min" buttons also step five minutes.
        ColourApplier.applyTimeStep(logger, -300000L, btnMinus1Min);
        ColourApplier.applyTimeStep(logger, 300000L, btnPlus1Min);

        ColourApplier.applyTimeStep(logger, -3600000L, btnMinus1Hour);
        ColourApplier.applyTimeStep(logger, 3600000L, btnPlus1Hour);

        ColourApplier.applyTimeStep(logger, -86400000L, btnMinus1Date);
        ColourApplier.applyTimeStep(logger, 86400000L, btnPlus1Date);

        ColourApplier.applyTimeStep(logger, -2592000000L, btnMinus1Month);
        ColourApplier.applyTimeStep(logger, 2592000000L, btnPlus1Month);

        ColourApplier.applyTimeStep(logger, -31536000000L, btnMinus1Year);
        ColourApplier.applyTimeStep(logger, 31536000000L, btnPlus1Year);

        // A null tag makes the shared adjust listener clear the ETA and close the panel.
        btnClearDatetime.setTag( null );

        btnMinus1Min.setOnClickListener(btnDateAdjust_OnClickListener);
        btnPlus1Min.setOnClickListener(btnDateAdjust_OnClickListener);

        btnMinus1Hour.setOnClickListener(btnDateAdjust_OnClickListener);
        btnPlus1Hour.setOnClickListener(btnDateAdjust_OnClickListener);

        btnMinus1Date.setOnClickListener(btnDateAdjust_OnClickListener);
        btnPlus1Date.setOnClickListener(btnDateAdjust_OnClickListener);

        btnMinus1Month.setOnClickListener(btnDateAdjust_OnClickListener);
        btnPlus1Month.setOnClickListener(btnDateAdjust_OnClickListener);

        btnMinus1Year.setOnClickListener(btnDateAdjust_OnClickListener);
        btnPlus1Year.setOnClickListener(btnDateAdjust_OnClickListener);

        btnClearDatetime.setOnClickListener(btnDateAdjust_OnClickListener);

        tbEditMode =  dialog.contentView.findViewById(R.id.tbEditMode);
        // Re-rendering applies the edit mode, which shows or hides the three message text boxes.
        tbEditMode.setOnClickListener( new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   renderSmsFields();
                                               }
                                           }
        );

        txtGoogleSmsRestrictions =  dialog.contentView.findViewById(R.id.txtGoogleSmsRestrictions);
        txtGoogleSmsRestrictions.setVisibility(View.GONE);

        tbEnableSMS =  dialog.contentView.findViewById(R.id.tbEnableSMS);

        // A tap never turns SMS on. It reveals the restrictions note and unchecks the toggle, and
        // the Save field is left unchanged.
        tbEnableSMS.setOnClickListener( new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ToggleButton tb = (ToggleButton) v;

                                                txtGoogleSmsRestrictions.setVisibility(View.VISIBLE);

                                                tb.setChecked(false);

                                                app.updateToggleIcon( tb );
                                            }
                                        }
        );
        app.updateToggleIcon( tbEnableSMS );

        llEnabledSMS =  dialog.contentView.findViewById(R.id.llEnabledSMS);

        txtNameForSMS =  dialog.contentView.findViewById(R.id.txtNameForSMS);

        editPhoneNumberForSMS =  dialog.contentView.findViewById(R.id.editPhoneNumberForSMS);

        // When the editor action fires, the typed phone becomes the SMS number. An empty number
        // also clears the contact name.
        editPhoneNumberForSMS.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v,
                                                  int key, KeyEvent evt) {

                        SMS_PhoneNum = editPhoneNumberForSMS.getText().toString();

                        if (SMS_PhoneNum.length() <= 0)
                            SMS_Name = "";

                        renderSmsFields();
                        // Returning false lets the editor's default action run as well.
                        return false;
                    }
                }
        );
        txtSearchPhone =  dialog.contentView.findViewById(R.id.txtSearchPhone);

        // Toggles the search options. llSearch is assigned just after this listener is set, but it
        // is read only when the text is clicked.
        txtSearchPhone.setOnClickListener( new View.OnClickListener() {
                                  @Override
                                  public void onClick(View v) {
                                llSearch.setVisibility(llSearch.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                                editPhoneNumberForSMS.setEnabled(true);
                            }
                        }
        );

        llSearch =  dialog.contentView.findViewById(R.id.llSearch);
        txtToPlace =  dialog.contentView.findViewById(R.id.txtToPlace);
        // Starts UpdatePlaceSmsTask, which stores the current SMS contact on the place.
        txtToPlace.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new UpdatePlaceSmsTask().execute("");
            }
        });

        txtFromPlace =  dialog.contentView.findViewById(R.id.txtFromPlace);
        // Takes the contact from the place: extra as the name and address as the phone. These are
        // the fields UpdatePlaceSmsTask writes. A null address becomes an empty phone.
        txtFromPlace.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SMS_Name = PlaceEndText;
                SMS_PhoneNum = PlaceAddress == null ? "" : PlaceAddress;
                renderSmsFields();
                llSearch.setVisibility(View.GONE);
                editPhoneNumberForSMS.setEnabled(true);
            }
        });
        txtFromContacts =  dialog.contentView.findViewById(R.id.txtFromContacts);
        // Opens the contact search, first asking for READ_CONTACTS when it has not been granted.
        txtFromContacts.setOnClickListener( new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {

                                                    logger.log( String.format("%s onClick", logPrefix));

                                                    boolean missingPermission = false;

                                                    // Runtime permissions apply from API 23 (M). Older
                                                    // versions go straight to the search.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                                            && ContextCompat.checkSelfPermission(
                                                                c,
                                                                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                                                    {
                                                        String permissionQuery1 = res.getString(R.string.yesno_permission_required_for_contacts);

                                                        new YesNoDialog(
                                                                res.getString(R.string.yesno_permissions),
                                                                null,
                                                                permissionQuery1,
                                                                null,
                                                                res.getString(R.string.btn_grant),
                                                                null,
                                                                res.getString(R.string.btn_cancel),
                                                                grantContactsRunnable,
                                                                null,
                                                                null,
                                                                app.mainActivity,
                                                                null
                                                        );

                                                        // The search is skipped on this tap. Only the
                                                        // permission question is shown.
                                                        missingPermission = true;
                                                    }

                                                    if (!missingPermission)
                                                    {
                                                        // The next line relies on app.searchContactsDialog
                                                        // being non-null after this construction; the new
                                                        // object itself is not kept here.
                                                        if (app.searchContactsDialog == null)
                                                            new SearchContactsDialog(groupPage);

                                                        // applySelectedContactRunnable is handed over to
                                                        // receive the picked contact.
                                                        app.searchContactsDialog.showDialog(applySelectedContactRunnable, 0, null );

                                                        llSearch.setVisibility(View.GONE);
                                                        editPhoneNumberForSMS.setEnabled(true);
                                                    }
                                                }
                                            }
        );

        tbSendStartSMS =  dialog.contentView.findViewById(R.id.tbSendStartSMS);
        // Flips StartSMS_Send and re-renders. The re-render sets the toggle and text box from the
        // flag. The near and end toggles below work the same way.
        tbSendStartSMS.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;
                app.updateToggleIcon( tb );
                StartSMS_Send = !StartSMS_Send;

                renderSmsFields();
            }
        }
        );
        app.updateToggleIcon( tbSendStartSMS );

        editStartSMS =  dialog.contentView.findViewById(R.id.editStartSMS);

        llStartSMS =  dialog.contentView.findViewById(R.id.llStartSMS);
        llNearPlaceSMS =  dialog.contentView.findViewById(R.id.llNearPlaceSMS);
        llEndSMS =  dialog.contentView.findViewById(R.id.llEndSMS);

        tbSendNearPlaceSMS =  dialog.contentView.findViewById(R.id.tbSendNearPlaceSMS);
        tbSendNearPlaceSMS.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;
                app.updateToggleIcon( tb );
                StartSMS_NearPlaceSMS_Send = !StartSMS_NearPlaceSMS_Send;

                renderSmsFields();
            }
        }
        );
        app.updateToggleIcon( tbSendNearPlaceSMS );

        llNearPlaceSMS_detail =  dialog.contentView.findViewById(R.id.llNearPlaceSMSdetail);
        llNearPlaceSMS_detail.setVisibility( tbSendNearPlaceSMS.isChecked() ? View.VISIBLE : View.GONE );

        editNearPlaceSMS =  dialog.contentView.findViewById(R.id.editNearPlaceSMS);

        tb1 =  dialog.contentView.findViewById(R.id.tb1);
        tb2 =  dialog.contentView.findViewById(R.id.tb2);
        tb3 =  dialog.contentView.findViewById(R.id.tb3);
        tb4 =  dialog.contentView.findViewById(R.id.tb4);

        // Radii in metres as Integer tags. Clicking a toggle copies its tag into
        // StartSMS_NearPlaceSMS_RadiusMeters.
        tb1.setTag( 500);
        tb2.setTag( 1000);
        tb3.setTag( 2000);
        tb4.setTag( 5000);

        tb1.setOnClickListener( new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            StartSMS_NearPlaceSMS_RadiusMeters = (Integer)tb1.getTag();

                                            renderSmsFields();
                                        }
                                    }
        );

        tb2.setOnClickListener( new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            StartSMS_NearPlaceSMS_RadiusMeters = (Integer)tb2.getTag();

                                            renderSmsFields();
                                        }
                                    }
        );

        tb3.setOnClickListener( new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            StartSMS_NearPlaceSMS_RadiusMeters = (Integer)tb3.getTag();

                                            renderSmsFields();
                                        }
                                    }
        );

        tb4.setOnClickListener( new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            StartSMS_NearPlaceSMS_RadiusMeters = (Integer)tb4.getTag();

                                            renderSmsFields();
                                        }
                                    }
        );

        tbSendEndSMS =  dialog.contentView.findViewById(R.id.tbSendEndSMS);
        tbSendEndSMS.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton tb = (ToggleButton) v;
                app.updateToggleIcon( tb );
                StartSMS_EndSMS_Send = !StartSMS_EndSMS_Send;

                renderSmsFields();
            }
        }
        );
        app.updateToggleIcon( tbSendEndSMS );

        editEndSMS =  dialog.contentView.findViewById(R.id.editEndSMS);

        // Shown again now that every widget is found and wired.
        dialog.show();

        logger.log( String.format("%s SelectGotoPlaceID=%d", logPrefix, SelectedPlaceID) );

        // With no place selected, SMS cannot count as enabled.
        if (SelectedPlaceID.longValue() == 0L)
            Save = false;

        // Close is hidden for a new goto (mode 0) and shown when editing (mode 1).
        dialog.neutralButton.setVisibility( (selectMode == 0 ? View.GONE : View.VISIBLE) );

        // Final render of the place, ETA and SMS state.
        renderSelectGotoPlaceFields();
        renderSmsFields();
    }

    /**
     * Refreshes the place fields from PlaceRC if it is set, and shows the ETA entry only for a
     * chosen place. It closes the adjust panel, resets the title and enables the buttons, then
     * renders the ETA from tbArriveETA's tag and the SMS fields.
     */
    public final void renderSelectGotoPlaceFields() {
        String logPrefix = String.format("%s.renderSelectGotoPlaceFields: ", dialogName);

        if (PlaceRC != null) {

            SelectedPlaceID = PlaceRC.placeId;
            PlaceLabel = PlaceRC.placeLabel;
            PlaceLatLng = PlaceRC.placeDetail;
            PlaceEndText = PlaceRC.placeExtra;
            PlaceAddress = PlaceRC.placeAddress;
        }

        if (SelectedPlaceID > 0L)
            llEnterETA.setVisibility(View.VISIBLE);
        else
            llEnterETA.setVisibility(View.GONE);

        // The panel closed here is reopened by renderEta below whenever an ETA is set.
        llDatetimeAdjust.setVisibility(View.GONE);

        txtSelectGotoPlace.setText(DialogTitle);

        dialog.setTitle(DialogTitle);

        dialog.positiveButton.setEnabled( true );
        dialog.neutralButton.setEnabled( true );

        Long ETAms = (Long) tbArriveETA.getTag();

        if (ETAms == null)
            logger.log(logPrefix.concat("cbArriveETA.getTag() == null"));

        renderEta(ETAms);
        renderSmsFields();
    }

    /**
     * Shows the SMS configuration only for a chosen place and only when app.isBlocked is set, and
     * regenerates the three message texts there. It then sets every SMS toggle, label and text box
     * from the fields. For a negative SelectedPlaceID the configuration's visibility is left as it
     * was.
     */
    public final void renderSmsFields() {
        String logPrefix = String.format("%s.renderSelectGotoSmsFields: ", dialogName);

        if (SelectedPlaceID.longValue() == 0L)
        {
            llConfigSMS.setVisibility(View.GONE);
        }

        // A message section needs both Save and a non-empty phone number.
        boolean smsEnabled = SMS_PhoneNum.length() > 0;

        if (SelectedPlaceID > 0L)
        {
            if (app.isBlocked) {
                llConfigSMS.setVisibility(View.VISIBLE);
                llEnabledSMS.setVisibility(Save ? View.VISIBLE : View.GONE);

                if (Save && smsEnabled) {
                    llStartSMS.setVisibility(View.VISIBLE);
                    llNearPlaceSMS.setVisibility(View.VISIBLE);
                    llEndSMS.setVisibility(View.VISIBLE);
                } else {
                    llStartSMS.setVisibility(View.GONE);
                    llNearPlaceSMS.setVisibility(View.GONE);
                    llEndSMS.setVisibility(View.GONE);
                }

                txtToPlace.setVisibility(View.VISIBLE);
                txtFromPlace.setVisibility(View.VISIBLE);

                // Regenerated on every render from the templates, replacing earlier text in the
                // edit boxes.
                StartSMS_FreeText = formatSms(StartSMS_Format);
                StartSMS_NearPlaceSMS_FreeText = formatSms(StartSMS_NearPlaceSMS_Format);
                StartSMS_EndSMS_FreeText = formatSms(StartSMS_EndSMS_Format);
            } else {
                llConfigSMS.setVisibility(View.GONE);
            }
        }

        tbEnableSMS.setChecked(Save);
        app.updateToggleIcon( tbEnableSMS );
        llEnabledSMS.setVisibility(Save ? View.VISIBLE : View.GONE);

        // Guards against a null name copied from the stored record or the place.
        if (SMS_Name == null)
            SMS_Name = "";

        // Gives the to-label, a colon and the name, or only the to-label and colon when the name
        // is empty.
        String NameSendTo = SMS_Name.length() > 0 ? String.format("%s: %s", res.getString(R.string.goto_to), SMS_Name) : String.format("%s:", res.getString(R.string.goto_to));

        txtNameForSMS.setText(NameSendTo);

        editPhoneNumberForSMS.setText(SMS_PhoneNum);
        editPhoneNumberForSMS.setEnabled(true);

        tbEditMode.setVisibility(Save && smsEnabled ? View.VISIBLE : View.GONE);

        // All four are cleared first, then the one equal to the radius is checked. A radius
        // outside 500, 1000, 2000 and 5000 leaves none checked.
        tb1.setChecked(false);
        tb2.setChecked(false);
        tb3.setChecked(false);
        tb4.setChecked(false);

        if (StartSMS_NearPlaceSMS_RadiusMeters == ((Integer)tb1.getTag()))
            tb1.setChecked(true);

        if (StartSMS_NearPlaceSMS_RadiusMeters == ((Integer)tb2.getTag()))
            tb2.setChecked(true);

        if (StartSMS_NearPlaceSMS_RadiusMeters == ((Integer)tb3.getTag()))
            tb3.setChecked(true);

        if (StartSMS_NearPlaceSMS_RadiusMeters == ((Integer)tb4.getTag()))
            tb4.setChecked(true);

        app.setToggleDrawable(tb1);
        app.setToggleDrawable(tb2);
        app.setToggleDrawable(tb3);
        app.setToggleDrawable(tb4);

        tbSendStartSMS.setChecked(StartSMS_Send);
        app.updateToggleIcon( tbSendStartSMS );
        editStartSMS.setText(StartSMS_FreeText);
        // Each text box is visible only in edit mode and only while its message kind is on.
        editStartSMS.setVisibility(StartSMS_Send && tbEditMode.isChecked() ? View.VISIBLE : View.GONE);

        tbSendNearPlaceSMS.setChecked(StartSMS_NearPlaceSMS_Send);
        app.updateToggleIcon( tbSendNearPlaceSMS );
        editNearPlaceSMS.setText(StartSMS_NearPlaceSMS_FreeText);
        editNearPlaceSMS.setVisibility(StartSMS_NearPlaceSMS_Send && tbEditMode.isChecked() ? View.VISIBLE : View.GONE);
        llNearPlaceSMS_detail.setVisibility( (tbSendNearPlaceSMS.isChecked() ? View.VISIBLE : View.GONE) );

        tbSendEndSMS.setChecked(StartSMS_EndSMS_Send);
        app.updateToggleIcon( tbSendEndSMS );
        editEndSMS.setText(StartSMS_EndSMS_FreeText);
        editEndSMS.setVisibility(StartSMS_EndSMS_Send && tbEditMode.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks the current activity for READ_CONTACTS with request code 150. With no current activity
     * nothing happens. The result arrives at that activity's permission callback.
     */
    public Runnable grantContactsRunnable = new Runnable() {
        @Override
        public void run() {
            final String logPrefix = String.format ("%s.RunnableGrantCONTACTS: ", dialogName);

            AppCompatActivity host = app.currentActivity;

            if (host != null) {
                ActivityCompat.requestPermissions(
                        host,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        150
                );
            }
        }
    };

    /**
     * Same as the contacts request, but for SEND_SMS with request code 130.
     */
    public Runnable grantSmsRunnable = new Runnable() {
        @Override
        public void run() {
            final String logPrefix = String.format ("%s.RunnableGrantSMS: ", dialogName);

            AppCompatActivity host = app.currentActivity;

            if (host != null) {
                ActivityCompat.requestPermissions(
                        host,
                        new String[]{Manifest.permission.SEND_SMS},
                        130
                );
            }
        }
    };

    /**
     * Runs when the contact search finishes. Only a contact with both a name and a phone is
     * applied.
     */
    public Runnable applySelectedContactRunnable = new Runnable() {
        @Override
        public void run() {

            String logPrefix = String.format("%s.Runnable_ApplySelectedContact.run: ", dialogName);

            try {

                SearchContactsDialog contacts = app.searchContactsDialog;

                if (contacts.selectedName != null && contacts.selectedPhone != null) {

                    // Posted to vroot so the field writes and the SMS redraw run on the UI thread.
                    // The dialog is read again from the application at that point.
                    vroot.post(new Runnable() {
                        @Override
                        public void run() {
                            SearchContactsDialog contacts = app.searchContactsDialog;

                            SMS_Name = contacts.selectedName;
                            SMS_PhoneNum = contacts.selectedPhone;

                            renderSmsFields();
                        }
                    });
                }

            } catch (Exception e) {
                app.logError(logPrefix, e, null);
            }
        }
    };

    /**
     * Saves the current SMS name and phone into PlaceRC's row on the server and, when the server
     * returns a result, in the local place table. Progress is shown while it runs, and any error
     * is shown in the dialog afterwards.
     */
    public class UpdatePlaceSmsTask extends AsyncTask<String, String, String> {
        public LocalDatabase.GroupPlacesTable.PlaceRow rc = null;
        /**
         * Resolved when the task object is constructed, before execute is called.
         */
        public String res_saving = res.getString(R.string.toast_saving);
        public String res_save = res.getString(R.string.btn_save);

        @Override
        protected String doInBackground(String... params) {

            String logPrefix = dialogName.concat(".DB_TMM_Update_PlaceSMS_Task.doInBackground: ");

            String gotoPlaceError = null;

            try {

                // A run that finds the flag already set reports save-in-progress and writes
                // nothing.
                if (PlaceSmsSaveInProgress) {
                    gotoPlaceError = res.getString(R.string.toast_save_in_progress);

                    logger.log(logPrefix.concat(gotoPlaceError));
                }
                else
                {
                    PlaceSmsSaveInProgress = true;

                    // No server access ends the run with the no-network message.
                    if (!dbHelper.checkServerAccess(logPrefix)) {
                        gotoPlaceError = res.getString(R.string.toast_no_network);

                        logger.log(logPrefix.concat(gotoPlaceError));
                    } else {
                        logger.log(logPrefix);

                        LocalDatabase.GroupPlacesTable groupPlaces = app.localDatabase.groupPlaces;

                        if (groupPlaces == null) {
                            logger.log(logPrefix.concat("LTA.LD.GroupPlaces == null"));
                        } else if (rc == null) {
                            logger.log(logPrefix.concat("rcP == null"));
                        } else {
                            // Name and phone are written both as the place's extra and address and
                            // as its contact fields. The dialog's PlaceEndText and PlaceAddress
                            // follow them, so txtFromPlace picks them up.
                            rc.placeExtra = SMS_Name;
                            rc.placeAddress = SMS_PhoneNum;
                            // and the server keeps it as the place's contact
                            rc.contactName = SMS_Name;
                            rc.contactPhone = SMS_PhoneNum;

                            PlaceEndText = rc.placeExtra;
                            PlaceAddress = rc.placeAddress;

                            DbOperations.DbResult dbRes = dbHelper.insertOrUpdateGroupPlace(rc.placeId,
                                    rc.placeLabel, rc
                            );

                            if (dbRes == null) {
                                logger.log(String.format("%s DB_TMM_InsertOrUpdateOrDelete_GroupPlace dbRes == null", logPrefix));
                            } else {
                                logger.log(String.format("%s DB_TMM_InsertOrUpdateOrDelete_GroupPlace dbRes.ReturnCode=%d, dbRes.ResultText=%s", logPrefix, dbRes.returnCode, dbRes.resultText));

                                // The local copy is updated only when the server call returns a
                                // result. A null result becomes the database error below.
                                groupPlaces.updatePlace(rc);
                            }

                            if (dbRes == null)
                                gotoPlaceError = res.getString(R.string.toast_problem_database);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception is reported as a network problem, whatever its source.
                gotoPlaceError = res.getString( R.string.toast_problem_network );
                app.logError(logPrefix, e,  null);
            }
            finally
            {
                // Runs on every path, including the in-progress and no-network ones.
                dbHelper.closeConnection(logPrefix);
            }

            PlaceSmsSaveInProgress = false;

            return gotoPlaceError;
        }

        /**
         * Runs on the UI thread. It hides the progress bar, Save, Close and the sections, so the
         * dialog then shows only the outcome. An error appears as hint, colon, message; for
         * example, the save label set in onPreExecute followed by the no-network text.
         */
        @Override
        protected void onPostExecute(String gotoPlaceError) {

            String logPrefix = dialogName.concat(".DB_TMM_Update_PlaceSMS_Task.onPostExecute: ");

            try
            {
                logger.log( logPrefix );

                pb.setVisibility (View.GONE);
                txtPrompt.setVisibility( View.GONE );
                dialog.positiveButton.setVisibility(View.GONE);
                dialog.neutralButton.setVisibility(View.GONE);
                llShowSatNav.setVisibility(View.GONE);
                llEnterETA.setVisibility(View.GONE);
                llConfigSMS.setVisibility(View.GONE);

                // a save without error shows no problem
                if (gotoPlaceError == null)
                    return;

                txtErrorCode.setVisibility(View.VISIBLE);

                String errorcodecaption = (txtErrorCode.getHint() != null) ? txtErrorCode.getHint().toString() : "";

                txtErrorCode.setText( errorcodecaption.concat(": ").concat(gotoPlaceError) );

                logger.log( String.format("%s taskerror=%s", logPrefix, gotoPlaceError) );
            }
            catch (Exception e1)
            {
                String msg = res.getString( R.string.toast_problem_results );

                txtPrompt.setVisibility( View.VISIBLE );
                txtPrompt.setText( msg );

                app.logError(logPrefix, e1,  null);
            }
        }

        /**
         * Captures PlaceRC into rc on the UI thread before the background work starts. If PlaceRC
         * is null, the background step logs it and saves nothing.
         */
        @Override
        protected void onPreExecute() {

            String logPrefix = dialogName.concat(".DB_TMM_Update_PlaceSMS_Task.onPreExecute: ");

            try
            {
                logger.log( logPrefix );

                llShowSatNav.setVisibility(View.GONE);
                llEnterETA.setVisibility(View.GONE);
                llConfigSMS.setVisibility(View.GONE);

                String busyText = res_saving;

                pb.setVisibility (View.VISIBLE);
                txtPrompt.setVisibility( View.VISIBLE );
                txtPrompt.setText( busyText );

                txtErrorCode.setHint (res_save);

                rc = PlaceRC;
            }
            catch (Exception e)
            {
                app.logError(logPrefix, e,  null);
            }
        }
    }

    /**
     * Sends the goto state to the server as a text block, then shows the outcome in the dialog.
     * After a successful save to a place id above 1, it selects that place on the page.
     */
    public class UpdateGotoPlaceTask extends AsyncTask<String, String, String> {
        public DbOperations.DbResult dbRes;
        public String res_saving = res.getString(R.string.toast_saving);
        public String res_save = res.getString(R.string.btn_save);

        @Override
        protected String doInBackground(String... params) {

            String logPrefix = dialogName.concat(".DB_TMM_Update_GotoPlace_Task.doInBackground: ");

            String gotoPlaceError = null;

            try {

                // Same guard as the place SMS task, but it uses PlaceSaveInProgress.
                if (PlaceSaveInProgress) {
                    gotoPlaceError = res.getString(R.string.toast_save_in_progress);

                    logger.log(logPrefix.concat(gotoPlaceError));
                }
                else
                {
                    PlaceSaveInProgress = true;

                    if (!dbHelper.checkServerAccess(logPrefix)) {
                        gotoPlaceError = res.getString(R.string.toast_no_network);

                        logger.log(logPrefix.concat(gotoPlaceError));
                    } else {
                        logger.log(logPrefix);

                        // The block holds these lines: UTC now, place id, label, free text, ETA as
                        // UTC text, and ETA as raw milliseconds, each ending in a newline. With no
                        // ETA both ETA lines read "null", e.g. "<now>\n7\n<label>\n<free
                        // text>\nnull\nnull\n".
                        long nowms = logger.nowUtcMillis();

                        StringBuilder sb = new StringBuilder("");
                        sb.append(logger.formatUtc(nowms, "yyyy-MM-dd HH:mm:ss z"));
                        sb.append("\n");
                        sb.append(SelectedPlaceID);
                        sb.append("\n");
                        sb.append(PlaceLabel);
                        sb.append("\n");
                        sb.append(FreeTextLabel);
                        sb.append("\n");

                        if (GotoETA_ms == null) {
                            sb.append("null");
                            sb.append("\n");
                            sb.append("null");
                        } else {
                            sb.append(logger.formatUtc(GotoETA_ms.longValue(), "yyyy-MM-dd HH:mm:ss z"));
                            sb.append("\n");
                            sb.append(GotoETA_ms);
                        }

                        sb.append("\n");
                        SaveStateText = sb.toString();

                        // The text is stored in SaveStateText before sending, so the field holds
                        // the last block sent.
                        dbRes = dbHelper.updateGotoPlace(groupPage, SaveStateText);

                        if (dbRes == null) {
                            logger.log(String.format("%s DB_TMM_Update_GotoPlace dbRes == null", logPrefix));
                        } else {
                            logger.log(String.format("%s DB_TMM_Update_GotoPlace dbRes.ReturnCode=%d, dbRes.ResultText=%s", logPrefix, dbRes.returnCode, dbRes.resultText));

                            // The page is refreshed only when the server returned a result.
                            page.refreshPage(true, true, true);
                        }

                        if (dbRes == null)
                            gotoPlaceError = res.getString(R.string.toast_problem_database);
                    }
                }
            }
            catch (Exception e)
            {
                gotoPlaceError = res.getString( R.string.toast_problem_network );
                app.logError(logPrefix, e,  null);
            }
            finally
            {
                dbHelper.closeConnection(logPrefix);
            }

            // Reset after the connection is closed, on every path.
            PlaceSaveInProgress = false;

            return gotoPlaceError;
        }

        @Override
        protected void onPostExecute(String gotoPlaceError) {

            String logPrefix = dialogName.concat(".DB_TMM_Update_GotoPlace_Task.onPostExecute: ");

            try
            {
                logger.log( logPrefix );

                pb.setVisibility (View.GONE);
                txtPrompt.setVisibility( View.GONE );
                dialog.positiveButton.setVisibility(View.GONE);
                dialog.neutralButton.setVisibility(View.GONE);
                llShowSatNav.setVisibility(View.GONE);
                llEnterETA.setVisibility(View.GONE);
                llConfigSMS.setVisibility(View.GONE);

                // A non-null error string means there is no usable server result. Otherwise dbRes
                // is set, because every path that leaves it null also sets an error, so the
                // dereferences below are reached only with a result.
                if (gotoPlaceError != null) {

                    txtErrorCode.setVisibility(View.VISIBLE);

                    String errorcodecaption = (txtErrorCode.getHint() != null) ? txtErrorCode.getHint().toString() : "";

                    txtErrorCode.setText( errorcodecaption.concat(": ").concat(gotoPlaceError) );

                    logger.log( String.format("%s taskerror=%s", logPrefix, gotoPlaceError) );
                }
                else
                {
                    logger.log( String.format("%s dbRes.ReturnCode=%d, dbRes.ResultText=%s", logPrefix, dbRes.returnCode, dbRes.resultText) );

                    // Return codes of 0 or less show the server's result text after the hint.
                    if (dbRes.returnCode <= 0) {
                        txtErrorCode.setVisibility(View.VISIBLE);

                        String errorcodecaption = (txtErrorCode.getHint() != null) ? txtErrorCode.getHint().toString() : "";

                        txtErrorCode.setText( errorcodecaption.concat(": ").concat(dbRes.resultText) );
                    }
                    else
                    {
                        txtErrorCode.setVisibility(View.VISIBLE);

                        String errorcodecaption = (txtErrorCode.getHint() != null) ? txtErrorCode.getHint().toString() : "";

                        txtErrorCode.setText( errorcodecaption.concat(" ").concat(res.getString(R.string.btn_ok)) );

                        // Ids 0 and 1 are not selected on the page. The sat-nav toggle then
                        // decides whether Close navigates.
                        if (SelectedPlaceID > 1L) {
                            page.selectPlace(SelectedPlaceID, PlaceLabel, GotoETA_ms);
                            GotoPlaceChanged = tbShowSatNav.isChecked();
                        }
                    }
                }
            }
            catch (Exception e1)
            {
                String msg = res.getString( R.string.toast_problem_results );

                txtPrompt.setVisibility( View.VISIBLE );
                txtPrompt.setText( msg );

                app.logError(logPrefix, e1,  null);
            }
        }

        /**
         * Hides the sections, shows progress with the saving text, and sets the error hint to the
         * save label used by onPostExecute.
         */
        @Override
        protected void onPreExecute() {

            String logPrefix = dialogName.concat(".DB_TMM_Update_GotoPlace_Task.onPreExecute: ");

            try
            {
                logger.log( logPrefix );

                llShowSatNav.setVisibility(View.GONE);
                llEnterETA.setVisibility(View.GONE);
                llConfigSMS.setVisibility(View.GONE);

                String busyText = res_saving;

                pb.setVisibility (View.VISIBLE);
                txtPrompt.setVisibility( View.VISIBLE );
                txtPrompt.setText( busyText );

                txtErrorCode.setHint (res_save);
            }
            catch (Exception e)
            {
                app.logError(logPrefix, e,  null);
            }
        }
    }

} // GotoPlaceDialog class
