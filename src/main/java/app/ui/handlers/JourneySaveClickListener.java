package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;

/**
 * Save handler for the journey dialog. It copies the dialog's fields onto the group's local row, may
 * queue the start SMS, then saves the row locally and on the server.
 */
public class JourneySaveClickListener implements View.OnClickListener
{
	public final JourneyDialog dialog;

	public JourneySaveClickListener(JourneyDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view)
	{
		String intro = String.format("%s.SaveClick: ", "Dialog_Journey");
		try
		{
			dialog.app.logAction(intro, "action SaveClick", ActionLog.CLICK_ACTION);
			// When validation fails, nothing is copied, queued or saved.
			if (dialog.validateInput())
			{
				dialog.applyFieldChanges();
				// The ETA view's tag must hold a Long. Any other type throws ClassCastException,
				// which is caught below, and then nothing is saved.
				dialog.gotoEtaMs = (Long) dialog.etaText.getTag();
				if (dialog.rbFreeText.isChecked())
				{
					dialog.placeName = dialog.nextPlaceText;
				}
				dialog.helper.log(String.format("%s:JourneyID = %d, JourneyLabel = %s", intro, dialog.journeyId, dialog.placeName));

				LocalDatabase.GroupRegisterLocalTable.GroupRegisterLocalRow record = dialog.journeyResult.localGroup;
				record.journeyId = dialog.journeyId;
				record.placeName = dialog.placeName;
				record.placeAddress = dialog.placeAddress;
				record.placeCode = dialog.placeCode;
				record.placeExtra = dialog.placeExtra;
				record.nextPlaceText = dialog.nextPlaceText;
				record.gotoEtaMs = dialog.gotoEtaMs;

				// Each save clears the sent times. Only startSmsSentMs can be set again further
				// down.
				record.sendLateAlerts = dialog.sendLateAlerts ? 1L : 0L;
				record.lateArriveSentMs = null;
				record.lateAlertText = dialog.lateAlertText;
				record.lateDelayMinutes = dialog.lateDelayMinutes;

				record.smsEnabled = dialog.smsEnabled ? 1L : 0L;
				record.smsRecipientName = dialog.smsRecipientName;
				record.smsRecipientPhone = dialog.smsRecipientPhone;

				record.startSmsEnabled = dialog.startSmsEnabled ? 1L : 0L;
				record.startSmsSentMs = null;
				record.startSmsText = dialog.startSmsText;

				record.nearPlaceSmsEnabled = dialog.nearPlaceSmsEnabled ? 1L : 0L;
				record.nearPlaceSentMs = null;
				record.nearPlaceSmsText = dialog.nearPlaceSmsText;
				record.nearDistanceM = dialog.nearDistanceM;

				record.endSmsEnabled = dialog.endSmsEnabled ? 1L : 0L;
				record.endSmsSentMs = null;
				record.endSmsText = dialog.endSmsText;

				// send the start SMS straight away when messaging is set up for this journey
				if (dialog.app.isBlocked && dialog.journeyId > 0L && dialog.smsRecipientPhone.length() > 0
						&& dialog.startSmsText.length() > 0 && dialog.smsEnabled && dialog.startSmsEnabled)
				{
					// Journey ID 1 uses the start template and any other ID uses the arrive
					// template. The built text also replaces the dialog's startSmsText.
					String text = dialog.startSmsText = dialog.formatSms(dialog.journeyId.longValue() == 1L ? dialog.startSmsTemplate : dialog.nearPlaceSmsTemplate);
					Lev_ThisApplication app = dialog.app;
					String number = dialog.smsRecipientPhone;
					Lev_ThisApplication.SendSmsRunnable message = app.new SendSmsRunnable(number, text);
					dialog.app.runInBackground(message);
					// The sent time is stamped only after the message has been queued.
					record.startSmsSentMs = dialog.helper.nowUtcMillis();
				}

				// The save thread starts only after the local row has been saved.
				dialog.app.localDatabase.groupRegisterLocal.update(record);
				new Thread(dialog.dbUpdateRunnable).start();
			}
		}
		catch (Exception x)
		{
			// Any exception is logged and swallowed. If it happens part way through, the record
			// may already hold new values that were never saved.
			dialog.app.logException(intro, x, null);
		}
	}

}
