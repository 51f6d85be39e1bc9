package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;

/**
 * Save handler for the journey dialog. It copies the dialog's fields onto the journey record, may
 * queue a message, then saves the summary and the record.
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
			if (dialog.validate())
			{
				dialog.hideKeyboard();
				// The icon view's tag must hold a Long. Any other type throws ClassCastException,
				// which is caught below, and then nothing is saved.
				dialog.iconId = (Long) dialog.iconView.getTag();
				if (dialog.useDefaultLabel.isChecked())
				{
					dialog.journeyLabel = dialog.defaultLabel;
				}
				dialog.log.log(String.format("%s:JourneyID = %d, JourneyLabel = %s", intro, dialog.journeyId, dialog.journeyLabel));

				DataTables.Journeys.JourneyRecord record = dialog.journey.record;
				record.journeyId = dialog.journeyId;
				record.journeyLabel = dialog.journeyLabel;
				record.startPlace = dialog.startPlace;
				record.endPlace = dialog.endPlace;
				record.routeName = dialog.routeName;
				record.defaultLabel = dialog.defaultLabel;
				record.iconId = dialog.iconId;
				record.active = dialog.active ? 1L : 0L;

				record = dialog.journey.record;
				// Each save clears the tracking, reminder and alarm times and the message sent
				// time. Only messageSentTime can be set again further down.
				record.trackingTime = null;
				record.trackingInterval = dialog.trackingInterval;
				record.trackingDistance = dialog.trackingDistance;
				record.trackingMode = dialog.trackingMode;
				dialog.journey.record.trackingEnabled = dialog.trackingEnabled ? 1L : 0L;

				record = dialog.journey.record;
				record.contactName = dialog.contactName;
				record.contactNumber = dialog.contactNumber;
				record.contactEnabled = dialog.contactEnabled ? 1L : 0L;

				record = dialog.journey.record;
				record.messageSentTime = null;
				record.updateMessage = dialog.updateMessage;
				record.startMessage = dialog.startMessage;
				record.messageText = dialog.messageText;
				record.messageEnabled = dialog.messageEnabled ? 1L : 0L;

				record = dialog.journey.record;
				record.reminderTime = null;
				record.reminderInterval = dialog.reminderInterval;
				record.reminderCount = dialog.reminderCount;
				record.reminderText = dialog.reminderText;
				dialog.journey.record.reminderEnabled = dialog.reminderEnabled ? 1L : 0L;

				record = dialog.journey.record;
				record.alarmTime = null;
				record.alarmCount = dialog.alarmCount;
				record.alarmDelay = dialog.alarmDelay;
				record.alarmText = dialog.alarmText;

				// send the message straight away when messaging is set up for this journey
				if (dialog.app.messagingEnabled && dialog.journeyId > 0L && dialog.contactNumber.length() > 0
						&& dialog.messageText.length() > 0 && dialog.trackingEnabled && dialog.contactEnabled)
				{
					// Journey ID 1 uses the start message and any other ID uses the update
					// message. The built text also replaces the dialog's messageText.
					String text = dialog.messageText = dialog.buildMessage(dialog.journeyId.longValue() == 1L ? dialog.startMessage : dialog.updateMessage);
					Lev_ThisApplication app = dialog.app;
					String number = dialog.contactNumber;
					Lev_ThisApplication.OutgoingMessage message = app.new OutgoingMessage(number, text);
					dialog.app.queueMessage(message);
					// The sent time is stamped only after the message has been queued.
					dialog.journey.record.messageSentTime = dialog.log.now();
				}

				// The save task thread starts only after both table saves have returned.
				dialog.app.dataStore.summaryTable.save(dialog.journey.summary);
				dialog.app.dataStore.recordTable.save(dialog.journey.record);
				new Thread(dialog.saveTask).start();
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
