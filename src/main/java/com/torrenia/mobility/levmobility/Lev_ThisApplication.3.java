package com.torrenia.mobility.levmobility;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import app.log.ActionLog;
import app.log.LogDatabase;
import app.data.table.DataTable;
import app.core.common.ui.AppContextHolder;
import app.core.common.ui.DateFormatter;
import app.core.common.ui.GeoCalculator;
import app.ui.handlers.ShowSnackbarRunnable;
import com.torrenia.mobility.trustedlocationaid.R;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class Lev_ThisApplication extends ActionLog
{
	// Display names for the sync status codes 0..4
	public static final class SyncStatus
	{
		public static final String[] statusNames = {"Unknown", "Offline", "Online", "Error", "InSync"} ;
		public static String getStatusName(int statusCode)
		{ return ((statusCode < 0) || (statusCode > 4)) ? "": statusNames[statusCode];}
	}

	public Lev_ThisApplication appInstance;

	public long lastUpdateTime;
	public boolean isWaiting;

	public long clientTaskTemplateLastDeleteMs;

	public List<DateFormatter.GroupPlaces.PlaceRecord> groupList;  // active places checked by updateMyPlacesInOutStatus
	public boolean myActivePlacesPopulated;
	public ArrayList<DateFormatter.GroupRegister.GroupRecord> activeGroups;

	public int ageDefaultColor;

	// Age codes returned by getProximityCode
	public int stateCode;
	public int invalidDistanceCode;
	public int ageBlueColor;
	public int ageGreenColor;
	public int ageOrangeColor;
	public int ageRedColor;

	public DateFormatter consentHelper;
	public boolean newCost;

	public boolean isPaused;

	public boolean batteryOptimised;

	public String orientationMode;


	// Sets the button's left drawable to the named drawable resource, or to the default geofence icon
	public void setPlaceLeftDrawable(ToggleButton particularButton,
									 String iconName //the name of the icon , as string
	)
	{
		String _DETAIL_ = String.format("%s.setPlaceLeftDrawable: ", "Lev_ThisApplication");
		Drawable[] iconsArray = particularButton.getCompoundDrawables();

		Resources resources = AppContextHolder.appContext.getResources();
		if (iconName != null)
		{
			try
			{
				if (iconName.length() != 0)
				{
					int initialicon = resources.getIdentifier(iconName, "drawable", appInstance.packageName);
					// getIdentifier returns 0 when no drawable has that name, so an unknown name
					// falls through to the default icon, as does an empty name or an exception.
					if (initialicon > 0)
					{
						Drawable icon = ResourcesCompat.getDrawable(resources, initialicon, null);
						// Indexes 1..3 are the top, right and bottom drawables, which are kept;
						// only the left one is replaced.
						particularButton.setCompoundDrawablesWithIntrinsicBounds(icon,iconsArray[1],iconsArray[2],iconsArray[3] );
						return;
					}
				}
			}
			catch (Exception x)
			{
				appInstance.logError( _DETAIL_, x, null);
			}
		}
		// default icon
		Drawable icon = ResourcesCompat.getDrawable( resources, R.drawable.map_geofence_32, null);
		particularButton.setCompoundDrawablesWithIntrinsicBounds(icon,iconsArray[1],iconsArray[2],iconsArray[3] );
	}

	public void showSnackbar(int strResMsg, int iconResA, int iconResB)
	{
		String _DETAIL_ = String.format(appInstance.locale, "%s.showSnackbar: ", "Lev_ThisApplication");
		if ( appInstance.currentActivity  == null)
		{
			dateTimeHelper.log( _DETAIL_ + "currentActivity == null");
			return;
		}
		if ( appInstance.rootView == null)
		{
			dateTimeHelper.log( _DETAIL_+ "vroot == null");
			return;
		}
		Resources resources =  AppContextHolder.appContext.getResources();

		Drawable imageA = ResourcesCompat.getDrawable(resources,iconResA, null);
		Drawable imageB = ResourcesCompat.getDrawable(resources,iconResB, null);

		String _DETAIL2_ = String.format(appInstance.locale, "%s.showSnackbar: ", "Lev_ThisApplication");
		if ( appInstance.currentActivity  == null)
		{
			dateTimeHelper.log( _DETAIL2_ + "currentActivity == null");
			return;
		}
		if (appInstance.rootView == null)
		{
			dateTimeHelper.log( _DETAIL2_+ "vroot == null");
			return;
		}

		String sMsg = resources.getString(strResMsg);
		dateTimeHelper.log(_DETAIL2_ + sMsg);
		// The snackbar is posted with runOnUiThread, because views must be touched on the UI
		// thread.
		appInstance.currentActivity.runOnUiThread(new ShowSnackbarRunnable( this, sMsg, _DETAIL2_,strResMsg,
				5000, imageB, imageA));
	}


	/**
	 * Returns null when the device has no member label for the place, the label is empty, the
	 * member id is missing, or building the event throws, so callers must handle null.
	 */
	public DateFormatter.StoryEvents.StoryEvent newStoryEvent(Long MyDevicePlace)
	{
		String _DETAIL_ = String.format(appInstance.locale, "%s.NewStoryEvent: ", "Lev_ThisApplication");
		DateFormatter.StoryEvents.StoryEvent storyEvent = null;
		// One timestamp feeds every time field, so timestamp, createdTime, sortTime, updateTime,
		// eventTime, extraF and extraH always agree.
		Long nowMs = dateTimeHelper.nowUtcMillis();
		Timestamp nowTimestamp = new Timestamp(nowMs);

		try
		{
			// Look up the member label and member id of this device for the place
			String MyDeviceMemberLabel = appInstance.consentHelper.groupRegister.getMemberLabel(MyDevicePlace, appInstance.myDevice.memberId);
			if (MyDeviceMemberLabel == null)
			{ dateTimeHelper.log(_DETAIL_ + "MyDeviceMemberLabel == null"); return storyEvent; }
			if (MyDeviceMemberLabel.length() <= 0)
			{ dateTimeHelper.log(_DETAIL_ + "MyDeviceMemberLabel.length() <= 0"); return storyEvent;}
			Long MyDeviceRegMemberID =appInstance.consentHelper.groupRegister.getMemberId(MyDevicePlace, appInstance.myDevice.memberId);
			if (MyDeviceRegMemberID == null)
			{ dateTimeHelper.log(_DETAIL_ + "MyDeviceRegMemberID == null"); return storyEvent;}

			DateFormatter.StoryEvents.StoryEvent inOutStoryEvent = appInstance.consentHelper.eventRepository.new StoryEvent();
			inOutStoryEvent.eventId = null;
			inOutStoryEvent.isAutoGenerated = true;
			inOutStoryEvent.timestamp = nowTimestamp;
			inOutStoryEvent.createdTime = nowMs;

			inOutStoryEvent.eventType = null;
			inOutStoryEvent.regGroupId = (long)appInstance.myDevice.memberId;
			inOutStoryEvent.title = MyDeviceMemberLabel;
			inOutStoryEvent.details = MyDeviceMemberLabel;

			inOutStoryEvent.valueA = MyDeviceRegMemberID;
			inOutStoryEvent.valueB = MyDeviceRegMemberID;

			inOutStoryEvent.durationMs = (long) 0;
			// This runs after title, details, valueA and valueB are set but before sortTime,
			// placeId and the extra fields, so only the earlier fields are filled when the
			// description is built.
			inOutStoryEvent.description = formatReformedStoryEvent( inOutStoryEvent);
			inOutStoryEvent.extraInfo = null;
			inOutStoryEvent.sortTime = nowTimestamp;
			inOutStoryEvent.updateTime = nowMs;
			inOutStoryEvent.placeId = MyDevicePlace;


			inOutStoryEvent.extraX = null;
			inOutStoryEvent.extraY = null;
			inOutStoryEvent.extraZ = null;
			inOutStoryEvent.extraA = null;
			inOutStoryEvent.extraB = null;
			inOutStoryEvent.extraD = null;

			inOutStoryEvent.extraF = nowMs;
			inOutStoryEvent.extraJ = null;
			inOutStoryEvent.extraK = null;
			inOutStoryEvent.extraI = null;
			inOutStoryEvent.extraU = (long)appInstance.myDevice.memberId;
			inOutStoryEvent.extraH = nowMs;

			inOutStoryEvent.eventTime = nowTimestamp;
			inOutStoryEvent.isRead = false;

			storyEvent = inOutStoryEvent; // return value
		}
		catch (Exception x){ appInstance.logError( _DETAIL_, x, null); }
		return storyEvent;
	}

	/**
	 * Returns true only when it asks for a turn because the current shape disagrees with the saved
	 * mode: landscape mode but not wider than tall, or portrait mode with width greater than
	 * height. Otherwise it may still request the saved mode but returns false.
	 */
	public boolean setRequiredOrientation(String detail, //string describing the calling function
										  AppCompatActivity myActivity
	)
	{
		String _DETAIL_ = String.format("%s.SetRequiredOrientation(%s): ", "Lev_ThisApplication", detail);

		if (myActivity == null)
		{
			dateTimeHelper.log(String.format("%s LTA.myActivity == null", _DETAIL_));
			return false;
		}
		appInstance.updateDisplayMetrics(myActivity);
		dateTimeHelper.log(String.format("%s Initial: DisplayMetrics density=%f, densityDpi=%d, wxh=%dx%d scaledDensity=%f",
				_DETAIL_,
				appInstance.metrics.density, appInstance.metrics.densityDpi,
				appInstance.metrics.widthPixels, appInstance.metrics.heightPixels,
				appInstance.metrics.scaledDensity));

		// last-known orientation mode from the saved preference
		appInstance.orientationMode = appInstance.prefs.getString("lp_screenorientation",appInstance.orientationMode);
		dateTimeHelper.log(String.format("%s LTA.myScreenOrientation = %s", _DETAIL_, appInstance.orientationMode));

		if (appInstance.isLandscapeMode() && (!(appInstance.isWiderThanTall())))
		{
			dateTimeHelper.log(String.format("%s CHANGING ScreenOrientation to SCREEN_ORIENTATION_LANDSCAPE", _DETAIL_));
			// 0, 1 and 4 are the Android ActivityInfo values for landscape, portrait and sensor.
			myActivity.setRequestedOrientation(0);//SCREEN_ORIENTATION_LANDSCAPE
			return true;
		}
		if (appInstance.appInstance.orientationMode.equals("Portrait"))
		{
			// updateDisplayMetrics sets metrics to null when reading them throws. In that case
			// they are read again from the current activity.
			if (appInstance.appInstance.metrics == null)
			{appInstance.updateDisplayMetrics(appInstance.appInstance.currentActivity);}
			DisplayMetrics dm =  appInstance.appInstance.metrics;
			// A square screen counts as tall, so it is not turned.
			boolean isTall = (dm.widthPixels <= dm.heightPixels);
			if ( ! isTall)
			{
				dateTimeHelper.log(String.format("%s CHANGING ScreenOrientation to SCREEN_ORIENTATION_PORTRAIT", _DETAIL_));
				myActivity.setRequestedOrientation(1);//PORTRAIT
				return true;
			}
		}

		if (appInstance.orientationMode.equals("Landscape"))
		{
			dateTimeHelper.log(String.format(appInstance.locale,
					"%s Setting ScreenOrientation to SCREEN_ORIENTATION_LANDSCAPE wxh=%dx%d ",
					_DETAIL_, appInstance.metrics.widthPixels, appInstance.metrics.heightPixels));

			myActivity.setRequestedOrientation(0);//SCREEN_ORIENTATION_LANDSCAPE
		}
		if (appInstance.orientationMode.equals("Portrait"))
		{
			dateTimeHelper.log(String.format(appInstance.locale,
					"%s Setting ScreenOrientation to SCREEN_ORIENTATION_PORTRAIT wxh=%dx%d ",
					_DETAIL_, appInstance.metrics.widthPixels, appInstance.metrics.heightPixels));

			myActivity.setRequestedOrientation(1);//PORTRAIT
		}
		if (appInstance.appInstance.orientationMode.equals("Sensor"))
		{
			dateTimeHelper.log(String.format(appInstance.locale,
					"%s Setting ScreenOrientation to SCREEN_ORIENTATION_SENSOR wxh=%dx%d ",
					_DETAIL_, appInstance.metrics.widthPixels, appInstance.metrics.heightPixels));

			myActivity.setRequestedOrientation(4); //SCREEN_ORIENTATION_SENSOR
		}
		return false;
	}//end-function:  setRequiredOrientation


	public void syncGroupPlacesFromDb(DataTable dsMyGroupPlaces)
	{
		String _DETAIL_ = String.format(appInstance.locale, "%s.SyncGroupPlaces_FromDB: ", "Lev_ThisApplication");
		try
		{
			dateTimeHelper.log(_DETAIL_ + "Start");

			if (dsMyGroupPlaces == null)
			{ dateTimeHelper.log( _DETAIL_ + "D.dsMyGroupPlaces == null"); return; }

			// Reading must start at row 0 even if the cursor was moved earlier.
			dsMyGroupPlaces.moveFirst();
			int cntCols = dsMyGroupPlaces.metaData.getColumnNames().length;
			int cntRows = dsMyGroupPlaces.rows.length;
			dateTimeHelper.log(String.format(appInstance.locale,
					"%s dsMyGroupPlaces: ncols=%d, nrows=%d",
					_DETAIL_, cntCols, cntRows));
			if (cntRows <= 0)
			{
				return;
			}
			else
			{
				DateFormatter.GroupPlaces.PlaceRecord groupPlaceRow = appInstance.consentHelper.groupPlaces.new PlaceRecord();

				DateFormatter.GroupPlaces.PlaceCursor groupPlaceCursor = appInstance.consentHelper.groupPlaces.new PlaceCursor(dsMyGroupPlaces);
				for ( int i = 0; i < cntRows; i++ )
				{
					// One record object is refilled for every row, so each row's values overwrite
					// the previous row's.
					groupPlaceRow.readRow(groupPlaceCursor, dsMyGroupPlaces);

					appInstance.consentHelper.groupPlaces.insertPlace_FromDb(groupPlaceRow);

					dsMyGroupPlaces.moveNext();
					// The loop stops at cntRows or when the cursor passes the last row, whichever
					// comes first.
					if (dsMyGroupPlaces.rowSet.isAfterLast()) {break;}
				}

				// Clearing the flag makes the next updateMyPlacesInOutStatus reload groupList, so
				// it picks up the places just inserted.
				appInstance.myActivePlacesPopulated = false;
			}
		} catch (Exception x)
		{
			appInstance.logError( _DETAIL_, x, null);
		}
	}//end-function:syncGroupPlacesFromDb()


	// Updates the in/out zone status of each active place against appInstance.primaryCache
	public boolean updateMyPlacesInOutStatus(String detail)
	{
		String _DETAIL_ = String.format(appInstance.locale, "%s.UpdateMyPlacesInOutStatus(%s): ","Lev_ThisApplication", detail);
		dateTimeHelper.log(_DETAIL_);
		dateTimeHelper.log( _DETAIL_+ ".run()");
		boolean statusChanged = false;
		// Check if null
		if (groupList == null)
		{
			dateTimeHelper.log(_DETAIL_ + "MyActivePlaces == null, getMyActivePlaces()");
			appInstance.getMyActivePlaces2();
		}
		//Initialise if not yet done
		else
		if (!myActivePlacesPopulated)
		{
			dateTimeHelper.log(_DETAIL_ + "IsMyActivePlacesPopulated == false, getMyActivePlaces()");
			appInstance.getMyActivePlaces2();
		}
		//Recheck if not populated
		if (groupList == null)
		{
			dateTimeHelper.log(_DETAIL_ + "MyActivePlaces == null, getMyActivePlaces FAILED");
			return statusChanged;
		}

		int cntMyActivePlaces = groupList.size();
		try {
			dateTimeHelper.log(_DETAIL_ + "Start");
			// A null primaryCache ends the loop through the catch below, and the method returns
			// false or whatever was already set.
			LogDatabase.LocationLogTable.LocationLogRow existingCacheRow = appInstance.primaryCache;
			DateFormatter.GroupPlaces.PlaceRecord placeRecord;
			for( int ix = 0; ix < cntMyActivePlaces; ix++)
			{
				placeRecord = groupList.get(ix);
				if (placeRecord == null) {continue;}

				GeoCalculator geoCalculator = new GeoCalculator(appInstance);

				placeRecord.distanceKm = geoCalculator.distanceKm(placeRecord.latitude, placeRecord.longitude, existingCacheRow.latitude, existingCacheRow.longitude);
				double distM = placeRecord.distanceKm * 1000;
				Long inOutStatus = placeRecord.inOutStatus;
				// A null status is read as -1, so only a status of exactly 1 counts as inside; a
				// place with no status yet goes through the entry test below.
				if ((inOutStatus == null ? -1 : inOutStatus) == 1) { // currently in
					// Leaving needs distance beyond radius plus fix accuracy, while entering needs
					// distance under the radius alone. For example, with radius 100 m and accuracy
					// 30 m the place is left only past 130 m and entered only under 100 m, so a
					// fix near the edge does not flip the status back and forth.
					if (distM > placeRecord.radiusMeters + existingCacheRow.accuracy) {//out boundary
						placeRecord.inTime = null;
						placeRecord.outTime = existingCacheRow.locTimeMs;
						placeRecord.inOutStatus = (long) 0;
						// The new status is stored before the flags are looked up, so a place with
						// no flags is still updated and then deleted.
						consentHelper.groupPlaces.updatePlace(placeRecord);
						Long groupFlags = consentHelper.groupFlags.getFlags(placeRecord.regGroupId);
						if (groupFlags == null) {
							appInstance.log(_DETAIL_, String.format(appInstance.locale, "OUT event: Group flags NOT FOUND for RegGroupID %d , Place %d %s will be deleted",
									placeRecord.regGroupId, placeRecord.placeId, placeRecord.placeLabel),
									null, null);
							deletePlaceLocal(placeRecord.placeId);
							continue; //ensure next step is for next place
						}
						// log the event only if the group's flags match mask 12
						if (allBitsSet(groupFlags.intValue(), 12)) {
							insertGroupPlaceInOutStoryEvent(placeRecord);
							// This is set only when a story event is inserted, not on every status
							// change.
							statusChanged = true;
						}
					}
				}
				else
				{
					// Entry also needs a radius larger than the fix accuracy. With radius 100 m
					// and accuracy 150 m, no fix can enter the place however close it is.
					if ((distM < placeRecord.radiusMeters) && (placeRecord.radiusMeters > existingCacheRow.accuracy)) {//in boundary
						placeRecord.inTime = existingCacheRow.locTimeMs;
						placeRecord.outTime = null;
						placeRecord.inOutStatus = (long) 1;
						consentHelper.groupPlaces.updatePlace(placeRecord);
						Long groupFlags = consentHelper.groupFlags.getFlags(placeRecord.regGroupId);
						if (groupFlags == null) {
							appInstance.log(_DETAIL_, String.format(appInstance.locale, "IN event: Group flags NOT FOUND for RegGroupID %d , Place %d %s will be deleted",
									placeRecord.regGroupId, placeRecord.placeId, placeRecord.placeLabel),
									null, null);
							deletePlaceLocal(placeRecord.placeId);
							continue; //ensure next step is for next place
						}
						// log the event only if the group's flags match mask 12
						if (allBitsSet(groupFlags.intValue(), 12)) {
							insertGroupPlaceInOutStoryEvent(placeRecord);
							statusChanged = true;
						}
					}
				}
			} //OUT / IN place
		}
		catch (Exception x)
		{
			appInstance.logError( _DETAIL_, x, null);
		}
		return statusChanged;
	} //updateMyPlacesInOutStatus

	/**
	 * Returns the age code for the given time, by how long ago it was.
	 */
	public int getProximityCode(Long whenTimeValue)
	{
		int yourProximityCode;
		if (whenTimeValue == null)
		{ return stateCode;}
		else
		{
			// Integer division truncates toward zero. 299999 ms becomes 299 s, which is blue. A
			// time up to 999 ms in the future becomes 0 s, which is also blue and not invalid.
			long position = dateTimeHelper.millisSince(whenTimeValue);
			position /= 1000;//seconds from milliseconds
			if (position < 0) // time in future
			{ yourProximityCode = invalidDistanceCode; }
			else  if (position <= (5 * 60 )) // up to 5 minutes
			{ yourProximityCode = ageBlueColor; }
			else  if (position <= (15 * 60 )) // up to 15 minutes
			{ yourProximityCode = ageGreenColor; }
			else  if (position <= (60 * 60 )) // up to 1 hour
			{ yourProximityCode = ageOrangeColor; }
			else  if (position <= (172800 )) // up to 2 days
			{ yourProximityCode = ageRedColor; }
			else
			{ yourProximityCode = stateCode; }
		}
		return  yourProximityCode;
	}

	public void updateDisplayMetrics(AppCompatActivity yourHostActivity)
	{
		String _DETAIL_ = "Lev_ThisApplication".concat(".getDisplayMetrics: ");
		// With no activity the previous metrics are left unchanged.
		if (yourHostActivity == null)
		{
			dateTimeHelper.log(String.format(appInstance.locale,
					"%s myActivity == null", _DETAIL_));
			return;
		}

		try
		{
			DisplayMetrics metrix =  new DisplayMetrics();
			yourHostActivity.getWindowManager().getDefaultDisplay().getMetrics(metrix);
			appInstance.metrics = metrix;
		}
		catch (Exception x)
		{
			appInstance.logError( _DETAIL_, x, null);
			// A null here tells callers the read failed, instead of leaving metrics from an
			// earlier activity.
			appInstance.metrics = null;
		}

		if (appInstance.metrics == null)
		{
			dateTimeHelper.log( String.format(appInstance.locale,
					"%s LTA.metrics == null", _DETAIL_));
		}
		else
		{
			String.format(appInstance.locale, "%d", appInstance.metrics.widthPixels);
			dateTimeHelper.log( String.format(appInstance.locale,
					"%s DisplayMetrics density=%f, densityDpi=%d, wxh=%dx%d scaledDensity=%f",
					_DETAIL_, appInstance.metrics.density, appInstance.metrics.densityDpi,
					appInstance.metrics.widthPixels, appInstance.metrics.heightPixels,
					appInstance.metrics.scaledDensity));

			dateTimeHelper.log( String.format(appInstance.locale,
					"%s LTA.metrics.density=%f", _DETAIL_, appInstance.metrics.density) );
			dateTimeHelper.log( String.format(appInstance.locale,
					"%s LTA.metrics.densityDpi=%d", _DETAIL_, appInstance.metrics.densityDpi) );
			dateTimeHelper.log( String.format(appInstance.locale,
					"%s LTA.metrics.widthPixels=%d", _DETAIL_, appInstance.metrics.widthPixels) );
			dateTimeHelper.log( String.format(appInstance.locale,
					"%s LTA.metrics.heightPixels=%d", _DETAIL_, appInstance.metrics.heightPixels) );
			dateTimeHelper.log( String.format(appInstance.locale,
					"%s LTA.metrics.scaledDensity=%f", _DETAIL_, appInstance.metrics.scaledDensity) );
			dateTimeHelper.log( String.format(appInstance.locale,
					"%s LTA.metrics.xdpi=%f", _DETAIL_, appInstance.metrics.xdpi) );
			dateTimeHelper.log( String.format(appInstance.locale,
					"%s LTA.metrics.ydpi=%f", _DETAIL_, appInstance.metrics.ydpi) );
		}
	}


}
