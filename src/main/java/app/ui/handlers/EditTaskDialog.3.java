package app.ui.handlers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;
import app.log.ActionLog;
import app.log.DateTimeHelper;
import tasks.model.TaskRecord;

public class EditTaskDialog
{
	public Lev_ThisApplication app;
	public DateTimeHelper logger;
	public Resources resources;
	public boolean isArrivalAlertSent;

	// task fields
	public Context context;
	public Long arriveEtaTime;
	public long distanceMeters;
	public String cachedTitle;
	public String cachedAddress;
	public String cachedNote;
	public String cachedProject;
	public String cachedCustomer;
	public String cachedTimeText;
	public LevActivity_Main.MobilityGroup reminderOption = null;
	public TaskRecord taskRecord;
	public boolean autoClose = false;

	// UI views referenced by several methods
	public EditText emailEdit;
	public EditText nameEdit;
	public EditText descriptionEdit;
	public ToggleButton starToggle;
	public TextView durationLabel;
	public TextView durationValueLabel;
	public TextView etaSummaryLabel;
	public TextView errorText;
	public TextView deleteTaskInfoPhotoText;
	public TextView durationAdjustLabel;
	public TextView dateView;
	public LinearLayout buttonRow;
	public TextView endLabel;
	public TextView actorTitleView;
	public LinearLayout contentLayout;
	public EditText contactEdit;
	public TextView loadingLabel;
	public TextView extraLabel;
	public ImageView fromPlaceImage;
	public LinearLayout detailsRow;
	public LinearLayout dateRow;
	public EditText actionStartPromptEdit;
	public EditText actionStartSmsFormatEdit;
	public EditText actionStringPromptEdit;
	public EditText actionLongPromptEdit;
	public EditText actionCancelPromptEdit;
	public EditText actionEstCompletePromptEdit;
	public RelativeLayout bottomPanel;
	public LinearLayout footerRow;
	public Bitmap imageBitmap = null;
	public Bitmap altImageBitmap = null;
	public ToggleButton cancelToggle;
	public EditText extraFieldEdit;
	public ToggleButton alarmToggle;
	public EditText actionValuePromptEdit;
	public ProgressBar progressBar;
	public ToggleButton flagToggle;
	public EditText actionCancelSmsFormatEdit;
	public LinearLayout extraRow2;
	public EditText actionPhotoPromptEdit;
	public ToggleButton actionPhotoSmsToggle;
	public ToggleButton smsToggle;
	public ImageView altImageView;
	public EditText actionProgress1PromptEdit;
	public EditText actionProgress1SmsFormatEdit;
	public EditText actionProgress2PromptEdit;
	public EditText actionProgress2SmsFormatEdit;
	public EditText actionProgress3PromptEdit;
	public EditText actionProgress3SmsFormatEdit;
	public LinearLayout etaRow;
	public LinearLayout actionRow;
	public RelativeLayout contentPanel;
	public LinearLayout headerRow;
	public LinearLayout sectionRow;
	public LinearLayout datetimeAdjustLayout;
	public LinearLayout extraRow;
	public ImageView actorImage;
	public ImageView actorIcon;
	public TextView extraLabel2;
	public ImageView fromPlaceImage2;
	public ToggleButton archiveToggle;
	public boolean deleteInProgress;
	public ToggleButton doneToggle;

	public final void applyFields()
	{
		String preamblestr = String.format("%s.ApplyFieldChanges: ", "Dialog_EditTask");
		try
		{
			// Snapshots the description text into its tag before the record is overwritten.
			rememberFields();

			this.taskRecord.name = nameEdit.getText().toString();
			// The tag, not the bitmap, is what gets saved: null, "DELETE", or the Base64 JPEG set
			// by processImageFile.
			this.taskRecord.photo = (String) fromPlaceImage.getTag();
			this.taskRecord.altPhoto = (String) altImageView.getTag();
			this.taskRecord.description = descriptionEdit.getText().toString();
			this.taskRecord.cancelPrompt = actionCancelPromptEdit.getText().toString();
			this.taskRecord.cancelSmsFormat = actionCancelSmsFormatEdit.getText().toString();
			this.taskRecord.startPrompt = actionStartPromptEdit.getText().toString();
			this.taskRecord.startSmsFormat = actionStartSmsFormatEdit.getText().toString();
			this.taskRecord.progress1Prompt = actionProgress1PromptEdit.getText().toString();
			this.taskRecord.progress1SmsFormat = actionProgress1SmsFormatEdit.getText().toString();
			this.taskRecord.progress2Prompt = actionProgress2PromptEdit.getText().toString();
			this.taskRecord.progress2SmsFormat = actionProgress2SmsFormatEdit.getText().toString();
			this.taskRecord.progress3Prompt = actionProgress3PromptEdit.getText().toString();
			this.taskRecord.progress3SmsFormat = actionProgress3SmsFormatEdit.getText().toString();
			this.taskRecord.photoPrompt = actionPhotoPromptEdit.getText().toString();
			this.taskRecord.stringPrompt = actionStringPromptEdit.getText().toString();
			this.taskRecord.longPrompt = actionLongPromptEdit.getText().toString();
			this.taskRecord.valuePrompt = actionValuePromptEdit.getText().toString();
			this.taskRecord.estCompletePrompt = actionEstCompletePromptEdit.getText().toString();
			this.taskRecord.contact = contactEdit.getText().toString();
			this.taskRecord.email = emailEdit.getText().toString();
			this.taskRecord.extraField = extraFieldEdit.getText().toString();

			// Must run before hasRestrictions is computed, which reads the flags this fills in.
			this.collectFlags();

			// set when any of the flag bits 0xC0 is present
			this.taskRecord.hasRestrictions =
					Lev_ThisApplication.anyBitSetLong(this.taskRecord.flags.longValue(), 192L)
							? 1L : 0L;
			this.taskRecord.startTime = (Long) etaSummaryLabel.getTag();
			this.taskRecord.duration = (Long) durationValueLabel.getTag();
			// Both tags are unboxed here, so a null start time or duration throws; the fields
			// above are already written, but autoClose stays false.
			this.taskRecord.endTime = this.taskRecord.startTime + this.taskRecord.duration;
			autoClose = true;
		}
		catch (Exception ex)
		{
			app.logError(preamblestr, ex, null);
		}
	}

	// expands the $-tokens of an SMS format string
	public final String formatSms(String prompt)
	{
		String ret = "";
		String preamblestr = String.format("%s.FormatSMS: ", "Dialog_EditTask");
		try
		{
			StringBuilder sb = new StringBuilder("");
			int i = 0;
			int len = prompt.length();
			this.logger.log(String.format("%s:format = %s, len = %d", preamblestr, prompt, len));
			while (i < len)
			{
				char c = prompt.charAt(i);
				if (c == '$') // '$' token detected
				{
					i++;
					// A '$' as the last character makes charAt throw here; the catch logs it and
					// the method returns an empty string instead of a partial result.
					c = prompt.charAt(i);
					if (c != '$') // two $$ becomes single $
						switch (c)
						{
							case 'g':
								// The 'g', 'M', 'm' and 'G' tokens dereference reminderOption,
								// which starts as null; if it is unset, the whole result becomes
								// an empty string.
								sb.append(this.reminderOption.groupName);
								break;
							case 'M':
								sb.append(this.reminderOption.settings.account.contact.fullName);
								break;
							case 'm':
								sb.append(this.reminderOption.settings.account.contact.shortName);
								break;
							case 'P':
								sb.append(this.cachedProject);
								break;
							case 'p':
								sb.append(this.cachedCustomer);
								break;
							case 'A':
								sb.append(this.logger.formatRecentShort(this.logger.nowUtcMillis(), ""));
								break;
							case 'E':
								sb.append(this.logger.formatRecentShort(this.arriveEtaTime,resources.getString(R.string.goto_unknown_time)));
								break;
							case 'F':
								sb.append(this.cachedTimeText);
								break;
							case 'D': // distance
								// Under 1000 m this prints one decimal, so 500 m gives "0.5km";
								// from 1000 m up, integer division truncates, so 2750 m gives
								// "2km". Both use the default locale, so the decimal mark may be a
								// comma.
								sb.append(this.distanceMeters < 1000 ?
										String.format("%.1fkm", (float) this.distanceMeters / 1000f) :
										String.format("%dkm", this.distanceMeters / 1000));
								break;
							case 'G': // description
								sb.append(this.reminderOption.description);
								break;
							default:
								// unknown token is kept as written
								sb.append('$');
								sb.append(c);
								break;
						}
					else
						sb.append(c);
				}
				else
					sb.append(c);
				i++;
			}
			ret = sb.toString();
			this.logger.log(String.format("%s:ret = %s", preamblestr, ret));
		}
		catch (Exception ex)
		{
			app.logError(preamblestr, ex,null);
		}
		return ret;
	}

	public final void initFields()
	{
		String preamblestr = String.format("%s.InitFields: ", "Dialog_EditTask");
		try {

			descriptionEdit.setText(this.taskRecord.description == null ? "" : this.taskRecord.description);
			String pathOrTag = this.taskRecord.photo;
			fromPlaceImage.setTag(pathOrTag);
			// The main image falls back to the blank bitmap, while the alternate one below falls
			// back to null and shows nothing.
			this.imageBitmap = this.app.iconSet.bitmapFromStringFullSize(pathOrTag, this.app.iconSet.blankBitmap);
			fromPlaceImage.setImageBitmap(this.imageBitmap);
			String altPathOrTag = this.taskRecord.altPhoto;
			altImageView.setTag(altPathOrTag);
			this.altImageBitmap = this.app.iconSet.bitmapFromStringFullSize(altPathOrTag, null);
			altImageView.setImageBitmap(this.altImageBitmap);
			// Both "DELETE" and a missing photo hide dateRow; only a real photo shows it.
			if(pathOrTag != null && pathOrTag.equals("DELETE"))
			{
				dateRow.setVisibility(LinearLayout.GONE);
				actorTitleView.setVisibility(LinearLayout.VISIBLE);
				dateView.setVisibility(LinearLayout.VISIBLE);
			}
			else
			{
				if(pathOrTag == null)
				{
					dateRow.setVisibility(LinearLayout.GONE);
					actorTitleView.setVisibility(LinearLayout.VISIBLE);
					dateView.setVisibility(LinearLayout.VISIBLE);
				}
				else
				{
					dateRow.setVisibility(LinearLayout.VISIBLE);
					actorTitleView.setVisibility(LinearLayout.GONE);
					dateView.setVisibility(LinearLayout.GONE);
				}
			}
			this.rememberFields();
		}
		catch (Exception ex)
		{
			app.logError(preamblestr, ex,null);
		}
	}

	public void processCapturedImage(final Intent intentData)
	{
		final String preamblestr = String.format("%s.ProcessCapturedTaskInfoImageFile: ", "Dialog_EditTask");
		// The camera result is read from the record's preset file path, not from the intent, so a
		// null intentData is only logged.
		final String imgfilename = taskRecord.imageFilePath;
		try {
			if(intentData == null)
			{
				this.logger.log(String.format("%s intentdata == null", preamblestr));
			}
			final MediaScannerConnection.OnScanCompletedListener msc =
					new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					logger.log(String.format("%s MediaScannerConnection.scanFile onScanCompleted for %s %s",
							preamblestr, path, uri));
				}
			};
			// The scan is asynchronous and its listener only logs; the image is processed without
			// waiting for it.
			android.media.MediaScannerConnection.scanFile(this.context, new String[]{imgfilename}, null, msc);
			this.processImageFile(imgfilename);
		}
		catch (Exception ex)
		{
			this.app.logError(preamblestr, ex, null);
		}
	}

	public void processGalleryImage(Intent intentData)
	{
		final String preamblestr = String.format("%s.ProcessGalleryTaskInfoImageFile: ", "Dialog_EditTask");
		String imgfilename = null;
		String[] imgfilename_arr = {MediaStore.Images.Media.DATA};
		try {
			if(intentData == null)
			{
				this.logger.log(String.format("%s intentdata == null", preamblestr));
			}
				// A null intentData throws on getData(); the outer catch logs it, so
				// processImageFile is never reached and loadingLabel stays as it was.
				final Cursor mycursor = this.app.getContentResolver().query(intentData.getData(), imgfilename_arr, null, null, null);
				if (mycursor != null)
					try {
						// With no row or no DATA column, imgfilename stays null and
						// processImageFile shows the blank image.
						if (mycursor.getCount() >= 1) {
							mycursor.moveToFirst();
							int columnindex = mycursor.getColumnIndex(imgfilename_arr[0]);
							if (columnindex >= 0)
								imgfilename = mycursor.getString(columnindex);
						}
					} catch (Exception ex) {
						app.logError(preamblestr, ex,null);
					} finally {
						// The cursor is closed whether or not reading it failed.
						mycursor.close();
					}
			this.processImageFile(imgfilename);
		}
		catch (Exception ex)
		{
			app.logError(preamblestr, ex,null);
		}
	}

	public void processImageFile(String imgfilename)
	{
		final String preamblestr = String.format("%s.ProcessTaskInfoImageFile: ", "Dialog_EditTask");
		Bitmap bm;
		String pathOrTag = null;
		try {
			imageBitmap = null;
			if (imgfilename == null) {
				this.logger.log(String.format("%s image filename == null", preamblestr));
				bm = this.app.iconSet.blankBitmap;
				pathOrTag = null;
				this.imageBitmap = bm;
			} else {
				try {
					this.logger.log(String.format("%s getting image from %s", preamblestr, imgfilename));
					Bitmap tbm;
					if (this.app.isConnected) {
						// Connected devices decode at up to 1352 px per side, offline ones at 372
						// px, which bounds the Base64 string stored in the tag.
						tbm = this.app.iconSet.decodeSampledBitmapFromFile(imgfilename, 1352, 1352, true);
					} else {
						tbm = this.app.iconSet.decodeSampledBitmapFromFile(imgfilename, 372, 372, true);
					}
					this.imageBitmap = tbm;
					if (this.imageBitmap == null) {
						bm = this.app.iconSet.blankBitmap;
						pathOrTag = null;
					} else  {
						this.logger.log(String.format("%s imgTaskInfoPhotoDBBitmap bm.getWidth()=%d, bm.getHeight()=%d, bm.getDensity()=%d",
								preamblestr, this.imageBitmap.getWidth(), this.imageBitmap.getHeight(), this.imageBitmap.getDensity()));
						bm = this.imageBitmap;
						// The tag receives the encoded image itself, so later saves do not depend
						// on the source file still existing.
						pathOrTag = this.app.iconSet.bitmapToBase64Jpg(this.imageBitmap);
					}
				} catch (Exception ex) {
					this.app.logError(preamblestr, ex,null);
					bm = this.app.iconSet.blankBitmap;
					pathOrTag = null;
					this.imageBitmap = bm;
				}
			}
			// Guards against blankBitmap itself being null in the branches above.
			if (bm == null)
				bm = this.app.iconSet.blankBitmap;

			if (pathOrTag != null && pathOrTag.equals("DELETE")) {
				dateRow.setVisibility(LinearLayout.GONE);
				actorTitleView.setVisibility(LinearLayout.VISIBLE);
				dateView.setVisibility(LinearLayout.VISIBLE);
			} else {
				if (pathOrTag == null) {
					dateRow.setVisibility(LinearLayout.GONE);
					actorTitleView.setVisibility(LinearLayout.VISIBLE);
					dateView.setVisibility(LinearLayout.VISIBLE);
				} else {
					// Unlike initFields, an attached image leaves actorTitleView and dateView
					// visible.
					dateRow.setVisibility(LinearLayout.VISIBLE);
					actorTitleView.setVisibility(LinearLayout.VISIBLE);
					dateView.setVisibility(LinearLayout.VISIBLE);
				}
			}

			fromPlaceImage.setTag(pathOrTag);
			fromPlaceImage.setImageBitmap(bm);
			fromPlaceImage.invalidate();

			this.renderTask();
		}
		catch (Exception ex) {
			this.app.logError(preamblestr, ex,null);
		}
		finally
		{
			// Runs even after a failure, so the loading indicator never stays on screen.
			loadingLabel.setVisibility(TextView.GONE);
		}
	}

	public final void rememberFields()
	{
		String preamblestr = String.format("%s.RememberFields: ", "Dialog_EditTask");
		try {
			// The tag keeps the last applied description, which can later be compared with the
			// edited text.
			this.descriptionEdit.setTag(descriptionEdit.getText().toString());
		}
		catch (Exception ex){
			app.logError(preamblestr, ex,null);}
	}
	public void saveClick()
	{
		final String preamblestr = String.format("%s.SaveClick: ", "Dialog_EditTask");
		try {
			this.app.logAction(preamblestr, "action SaveClick", ActionLog.USER_ACTION);
			this.toggleKeyboardOff();
			// Nothing is applied or saved unless the name passes validation.
			if (this.validateName()) {
				this.applyFields();
				alarmToggle.setVisibility(LinearLayout.GONE);
				cancelToggle.setVisibility(LinearLayout.GONE);
				// The two toggles are hidden before the background save starts, so they cannot be
				// used while it runs.
				new SaveTask(null).execute(new String[]{""});
			}
		}
		catch (Exception ex)
		{
			app.logError(preamblestr, ex, null);
		}
	}
	public void rotateTaskInfoImage(Bitmap srcBitmap, int angle90, boolean isSmall)
	{
		final String preamblestr = String.format("%s.TaskInfoImageRotate: ", "Dialog_EditTask");
		try
		{
			// A null or recycled bitmap is passed on to setTaskInfoImage unrotated.
			if (srcBitmap != null && (srcBitmap.isRecycled() == false))
			{
				Matrix matrix = new Matrix();

				matrix.postRotate(angle90);

				// createBitmap returns a new rotated bitmap with filtering on; the source bitmap
				// is not recycled here.
				srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
			}
			this.setTaskInfoImage(srcBitmap, isSmall);
		}
		catch (Exception ex)
		{
			app.logError(preamblestr, ex,null);
		}
	}
}
