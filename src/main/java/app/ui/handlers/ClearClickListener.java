/*
 * Clears the current journey when the dialog's clear control is clicked. It validates and applies
 * the dialog's edits, may send an end-of-journey SMS in the background, and resets the dialog's
 * selection to no journey. It then copies the dialog's fields into the local group record, writes
 * that record to the local database and starts the dialog's update runnable on a new thread. All
 * state lives on the shared dialog object, and any exception is logged with the steps already done
 * left in place.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;

public class ClearClickListener
    implements View.OnClickListener
{
	/**
	 * Dialog whose fields this handler reads and rewrites; the listener keeps no state of its own.
	 */
	public final JourneyDialog dialog;

	public ClearClickListener(final JourneyDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
    public void onClick(View v)
    {
		String tag = String.format("%s.ClearClick: ", "Dialog_Journey");

        try
        {
            dialog.app.logAction(tag, "action ClearClick", ActionLog.LEVEL_ACTION);
			// A failed validation returns before anything is changed; only the action log entry
			// has been written.
			if (    !dialog.validateInput() )  return;
            dialog.applyFieldChanges();

            // The ETA is cleared before it is rendered, and this null is later copied into the
            // record's gotoEtaMs.
            dialog.gotoEtaMs = null;
            dialog.renderEta(dialog.gotoEtaMs);
            if (    dialog.rbFreeText.isChecked()  )
            {
                // With the free-text option chosen, the typed text becomes the label, so the log
                // line below shows it.
                dialog.placeName =  dialog.nextPlaceText;
            }
            dialog.helper.log(String.format("%s:JourneyID = %d, JourneyLabel = %s", tag, dialog.journeyId, dialog.placeName ));

            // The send time is reset here and set again only if the SMS branch below runs, so the
            // saved record carries a time only for an SMS sent on this click.
            dialog.journeyResult.localGroup.endSmsSentMs                            = null;

            // All six conditions must hold. A null phone or SMS text throws at length(), and the
            // catch below logs it.
            if (    dialog.app.isBlocked
                 && dialog.journeyId > 0
                 && dialog.smsRecipientPhone.length()>0
                 && dialog.endSmsText.length()>0
                 && dialog.smsEnabled
                 && dialog.endSmsEnabled
                 )
            {
                // The template depends on the journey id, so this must run before the id is reset
                // to 0 below. For example, id 1 uses finishTemplate and id 3 uses arrivedTemplate.
                dialog.endSmsText = dialog.formatSms(  ( dialog.journeyId == 1)?dialog.finishTemplate: dialog.arrivedTemplate );
				// The runnable is an inner class of the application, so it is created through the
				// app instance.
				Lev_ThisApplication.SendSmsRunnable me =   dialog.app.new       SendSmsRunnable(  dialog.smsRecipientPhone, dialog.endSmsText );
                dialog.app.runInBackground(me);

 				// The time recorded is when the send was queued, not when it finished.
 				dialog.journeyResult.localGroup.endSmsSentMs= dialog.helper.nowUtcMillis();
            }


            dialog.selectedPlaceRadio = null;
            dialog.llJourneyList.setVisibility( View.GONE);

            // Resets to journey 0 with the label "none", after the SMS branch has read the old id.
            dialog.journeyId                                                        = 0L;
            dialog.placeName                                                        = "none";
            dialog.nextPlaceEdit   .setVisibility( View.GONE);
            dialog.selectedRadio                                                    = dialog.rbNone;
            dialog.renderJourneyFields(  ) ;

            // Copies every dialog field into the group record. Boolean flags are stored as 1L or
            // 0L, and the late, start and near-place reference fields are set to null.
            dialog.journeyResult.localGroup.journeyId                               = dialog.journeyId;
            dialog.journeyResult.localGroup.placeName                               = dialog.placeName;
            dialog.journeyResult.localGroup.placeAddress                            = dialog.placeAddress;
            dialog.journeyResult.localGroup.placeCode                               = dialog.placeCode;
            dialog.journeyResult.localGroup.placeExtra                              = dialog.placeExtra;
            dialog.journeyResult.localGroup.nextPlaceText                           = dialog.nextPlaceText;
            dialog.journeyResult.localGroup.gotoEtaMs                               = dialog.gotoEtaMs;
            dialog.journeyResult.localGroup.lateAlertsEnabled                       = dialog.sendLateAlerts?1L:0L;
            dialog.journeyResult.localGroup.lateRef                                 = null;
            dialog.journeyResult.localGroup.lateAlertTemplate                       = dialog.lateAlertTemplate;
            dialog.journeyResult.localGroup.lateAlertText                           = dialog.lateAlertText;
            dialog.journeyResult.localGroup.lateDelayMinutes                        = dialog.lateDelayMinutes;
            dialog.journeyResult.localGroup.smsEnabled                              = dialog.smsEnabled?1L:0L;
            dialog.journeyResult.localGroup.smsRecipientName                        = dialog.smsRecipientName;
            dialog.journeyResult.localGroup.smsRecipientPhone                       = dialog.smsRecipientPhone;
            dialog.journeyResult.localGroup.startSmsEnabled                         = dialog.startSmsEnabled?1L:0L;
            dialog.journeyResult.localGroup.startSmsRef                             = null;
            dialog.journeyResult.localGroup.startSmsTemplateText                    = dialog.startSmsText;
            dialog.journeyResult.localGroup.startSmsTemplate                        = dialog.startSmsTemplate;
            dialog.journeyResult.localGroup.startSmsText                            = dialog.startSmsText;
            dialog.journeyResult.localGroup.nearPlaceSmsEnabled                     = dialog.nearPlaceSmsEnabled?1L:0L;
            dialog.journeyResult.localGroup.nearPlaceSmsRef                         = null;
            dialog.journeyResult.localGroup.nearPlaceSmsTemplate                    = dialog.nearPlaceSmsTemplate;
            dialog.journeyResult.localGroup.nearPlaceSmsTemplateText                = dialog.nearPlaceSmsTemplateText;
            dialog.journeyResult.localGroup.nearPlaceSmsText                        = dialog.nearPlaceSmsText;
            dialog.journeyResult.localGroup.endSmsEnabled                           = dialog.endSmsEnabled?1L:0L;
            dialog.journeyResult.localGroup.arrivedTemplate                         = dialog.arrivedTemplate;
            dialog.journeyResult.localGroup.finishTemplate                          = dialog.finishTemplate;
            dialog.journeyResult.localGroup.endSmsText                              = dialog.endSmsText;

            // The local database write runs on the calling thread and finishes before the
            // background runnable starts.
            dialog.app.localDatabase.groupRegisterLocal.update( dialog.journeyResult.localGroup ) ;

            // Each click starts a fresh Thread for the same dialog runnable.
            new Thread ( dialog.dbUpdateRunnable ).start() ;
        }
        catch (Exception ex)
        {
            // Errors are logged and not rethrown, so a failure partway leaves the earlier field
            // changes in the dialog and record.
            dialog.app.logError( tag, ex, null);
        }
    }//end of clear click handler

}
