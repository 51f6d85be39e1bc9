package com.torrenia.mobility.levmobility;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;
import android.telephony.SmsManager;

import androidx.core.content.ContextCompat;
import app.log.ActionLog;
import app.log.LogDatabase;
import app.ui.handlers.ImageHelper;
import app.ui.handlers.LocalDatabase;
import app.ui.handlers.LocaleHelper;
import app.ui.handlers.NotificationHelper;
import app.ui.handlers.TaskHelper;
import com.torrenia.mobility.trustedlocationaid.R;
import java.util.Locale;

/**
 * Process-wide state. At start-up it loads saved consent times, units, device and registration
 * values, derives the mode flags from the package name and caches colors.
 */
public class Lev_ThisApplication extends ActionLog
{	public final static Double appVersion = 4.7;

	public boolean isConnected = false;
	public boolean isGroupTracker = false;
	public boolean isLoading = false;
	public boolean isLevMobility = false;
	public boolean isTrustedWellbeing = false;
	public boolean isRegistered = false;
	public boolean isTrustedTransport = false;
	public boolean isCancelled = false;
	public boolean isDirty = false;
	public boolean isBlocked = false;
	public boolean isMuted = false;

	public boolean flagF1;
	public int notificationId;

	public Locale initialLocale;

	public TaskHelper beaconStore;
	public ImageHelper iconSet;
	public LogDatabase appSettings;
	public LocalDatabase consentHelper;

	public LocatedDevice activeState;
	public LocatedDevice firstFragmentHolder;

	public Lev_ThisApplication appInstance;

	public int white;
	public int errtextred;
	public String ackGroupAction;
	public int lightYellow1;
	public String activityAction;
	public int purple2;
	public int promptcyan;
	public int ageBlueColor;
	public int ageGreenColor;
	public int ageOrangeColor;
	public int ageRedColor;
	public int grey3;

	public long clientTaskTemplateLastDeleteMs;
	public boolean notifyEnabled;
	public int registeredDeviceId;
	public long lastLocationId;
	public int pollCount;
	public int registeredLongitude;
	public long lastFixTime;

	public int lastTermsOfService;
	public int distanceUnit;
	public int displayMode;
	public int rightMargin;
	public long firstSeenTime;
	public long lastNotifyTime;
	public long lastLocationConsentMs;
	public long lastBeaconTime;
	public long deadlineTime;
	public long lastLocationDenyMs;
	public long lastNetworkProblemMs;
	public long lastMapNoPublicTracksMs;
	public int stateValue;
	public boolean stateFlag;

	public boolean feetUnits;
	public boolean alertsEnabled;
	public boolean isEnabledAlt;
	public boolean alarmOn;
	public boolean unitsMilesYards;
	public boolean unitsMilesFeet;
	public boolean unitsCelsius;
	public boolean unitsFahrenheit;

	public boolean firstClickMembers;
	public boolean firstClickStory;
	public boolean firstClickMap;
	public boolean firstClickContacts;
	public boolean firstClickSensors;
	public boolean firstClickTasks;
	public boolean darkTheme;
	public boolean firstDataUpdate;
	public boolean hasZeroGroups;

	public long resumedTime;
	public long createdTime;

	/**
	 * Sends one plain SMS with no sent or delivery callbacks. The number and text are captured
	 * when the runnable is built.
	 */
	public class Runnable_Send_SMS implements Runnable
	{	public String phoneNumber;
		public String messageText;

		@Override
		public void run()
		{	final String TAG = "Lev_ThisApplication" + ".Runnable_Send_SMS.run(): ";

			Lev_ThisApplication application = Lev_ThisApplication.this;
			application.dateTimeHelper.log(String.format (application.appInstance.locale, "%s %s %s", TAG, phoneNumber, messageText));

			// An empty number or text makes sendTextMessage throw IllegalArgumentException. That,
			// like any other failure, is reported and not rethrown.
			try
			{	SmsManager.getDefault().sendTextMessage(phoneNumber, null, messageText, null, null);
			}
			catch (Exception ex)
			{	Lev_ThisApplication.this.appInstance.reportException(TAG, ex, null);
			}
		}

		public Runnable_Send_SMS(String phoneNumber, String messageText)
		{	this.phoneNumber = phoneNumber;
			this.messageText = messageText;
		}
	}

	public final static class SyncStatus
	{	public final static String[] statusNames = new String[]
				{ "Unknown",
				  "Offline",
				  "Online",
				  "Error",
				  "InSync"
				};

		/**
		 * Maps 0..4 to a name, for example 2 gives "Online". Negative or larger values give an
		 * empty string. The bound 4 must track the length of statusNames.
		 */
		public static String getStatusName(int status)
		{	String result = "";

			if (status >= 0)
			{	if (status <= 4)
				{	result = statusNames[status];
				}
			}

			return result;
		}
	}



	@Override
	public void onCreate()
	{	super.onCreate();

		final String TAG = "Lev_ThisApplication" + ".onCreate: ";

		// LocaleHelper.appContext must already be set when onCreate runs, since getResources() is
		// called on it straight away.
		Context appContext = LocaleHelper.appContext;
		Resources res = appContext.getResources();

		initialLocale = LocaleHelper.getPrefLocale(TAG);

		dateTimeHelper.log(TAG);

		// prefLocale is read again here rather than reusing initialLocale, and the language and
		// country are split out from it.
		appInstance.prefLocale = LocaleHelper.getPrefLocale(TAG);
		appInstance.prefLanguage = appInstance.prefLocale.getLanguage();
		appInstance.prefCountry = appInstance.prefLocale.getCountry();
		
		dateTimeHelper.log(String.format (appInstance.locale,"%s pref_locale = %s-%s",TAG,appInstance.prefLanguage,appInstance.prefCountry));
		dateTimeHelper.log(String.format (appInstance.locale,"%s initialLocale = %s-%s",TAG,initialLocale.getLanguage(),initialLocale.getCountry()));

		new NotificationHelper(this, appInstance);

		// A failure here is only logged and start-up carries on. pkgName, packageName, appUid and
		// versionCode are set only inside this block, so an early exception leaves them at
		// whatever they held before.
		try
		{	LocaleHelper.logConfigLocale(TAG);

			if (Build.VERSION.SDK_INT>=24)
			{	/* Replace the VM policy with an empty one, which drops the file URI exposure check */
				StrictMode.VmPolicy mvp =
						new StrictMode.VmPolicy.Builder().build();
				StrictMode.setVmPolicy(mvp);
			}

			appInstance.checkRooted(TAG);
			sslSocketFactory = createSslSocketFactory();
			socketFactory = createSocketFactory();

			// Forced on every start; no preference is consulted.
			appInstance.darkTheme = true;

			// HasZeroGroups defaults to true when the key is absent. The other flags default to
			// the field's current value, which is false or 0 unless set earlier.
			appInstance.hasZeroGroups = appInstance.prefs.getBoolean("HasZeroGroups",true);
			appInstance.firstDataUpdate = appInstance.prefs.getBoolean("FirstDataUpdate",appInstance.firstDataUpdate);
			appInstance.firstClickMembers = appInstance.prefs.getBoolean("FirstClickMembers",appInstance.firstClickMembers);
			appInstance.firstClickStory = appInstance.prefs.getBoolean("FirstClickStory",appInstance.firstClickStory);
			appInstance.firstClickMap = appInstance.prefs.getBoolean("FirstClickMap",appInstance.firstClickMap);
			appInstance.firstClickContacts = appInstance.prefs.getBoolean("FirstClickContacts",appInstance.firstClickContacts);
			appInstance.firstClickSensors = appInstance.prefs.getBoolean("FirstClickSensors",appInstance.firstClickSensors);
			appInstance.firstClickTasks = appInstance.prefs.getBoolean("FirstClickTasks",appInstance.firstClickTasks);

			appInstance.lastTermsOfService = appInstance.prefs.getInt("LastTermsOfService",appInstance.lastTermsOfService);
			// The preference keys are what is stored on disk, and the fields they load into carry
			// different names. Match by key when reading or writing these elsewhere.
			appInstance.distanceUnit = appInstance.prefs.getInt("LastPrivacyPolicy",appInstance.distanceUnit);
			appInstance.displayMode = appInstance.prefs.getInt("tbLastTermsOfService",appInstance.displayMode);
			appInstance.rightMargin = appInstance.prefs.getInt("tbLastPrivacyPolicy",appInstance.rightMargin);

			appInstance.firstSeenTime = appInstance.prefs.getLong("LastTermsOfServiceConsent_ms",appInstance.firstSeenTime);
			appInstance.lastNotifyTime = appInstance.prefs.getLong("LastPrivacyPolicyConsent_ms",appInstance.lastNotifyTime);
			appInstance.lastLocationConsentMs = appInstance.prefs.getLong("LastLocationConsent_ms",appInstance.lastLocationConsentMs);

			appInstance.lastBeaconTime = appInstance.prefs.getLong("LastTermsOfServiceDeny_ms",appInstance.lastBeaconTime);
			appInstance.deadlineTime = appInstance.prefs.getLong("LastPrivacyPolicyDeny_ms",appInstance.deadlineTime);
			appInstance.lastLocationDenyMs = appInstance.prefs.getLong("LastLocationDeny_ms",appInstance.lastLocationDenyMs);

			dateTimeHelper.log(String.format ("%s LastTermsOfService = %d tbLastTermsOfService = %d",
					TAG, appInstance.lastTermsOfService, appInstance.displayMode));

			dateTimeHelper.log(String.format ("%s LastTermsOfServiceConsent_ms = %d, %s",
					TAG, appInstance.firstSeenTime, dateTimeHelper.formatIsoUtcMillis(appInstance.firstSeenTime)));

             dateTimeHelper.log(String.format ("%s LastTermsOfServiceDeny_ms = %d, %s",
                     TAG, appInstance.lastBeaconTime, dateTimeHelper.formatIsoUtcMillis(appInstance.lastBeaconTime)));

             dateTimeHelper.log(String.format ("%s LastPrivacyPolicy = %d tbLastPrivacyPolicy = %d",
					TAG, appInstance.distanceUnit, appInstance.rightMargin));

			dateTimeHelper.log (String.format("%s LastPrivacyPolicyConsent_ms = %d, %s",
					TAG, appInstance.lastNotifyTime, dateTimeHelper.formatIsoUtcMillis(appInstance.lastNotifyTime)));

			dateTimeHelper.log (String.format("%s LastPrivacyPolicyDeny_ms = %d, %s",
					TAG, appInstance.deadlineTime, dateTimeHelper.formatIsoUtcMillis(appInstance.deadlineTime)));

			dateTimeHelper.log (String.format("%s LastLocationConsent_ms = %d, %s",
					TAG, appInstance.lastLocationConsentMs, dateTimeHelper.formatIsoUtcMillis(appInstance.lastLocationConsentMs)));

			dateTimeHelper.log (String.format("%s LastLocationDeny_ms = %d, %s",
					TAG, appInstance.lastLocationDenyMs, dateTimeHelper.formatIsoUtcMillis(appInstance.lastLocationDenyMs)));

			appInstance.lastNetworkProblemMs = appInstance.prefs.getLong("LastNetworkProblem_ms",appInstance.lastNetworkProblemMs);
			appInstance.lastMapNoPublicTracksMs = appInstance.prefs.getLong("LastMapNoPublicTracks_ms",appInstance.lastMapNoPublicTracksMs);


			dateTimeHelper.log (String.format("%s LastNetworkProblem_ms = %d, %s",
					TAG, appInstance.lastNetworkProblemMs, dateTimeHelper.formatIsoUtcMillis(appInstance.lastNetworkProblemMs)));

			dateTimeHelper.log (String.format("%s LastMapNoPublicTracks_ms = %d, %s",
					TAG, appInstance.lastMapNoPublicTracksMs, dateTimeHelper.formatIsoUtcMillis(appInstance.lastMapNoPublicTracksMs)));

			appInstance.clientTaskTemplateLastDeleteMs = appInstance.prefs.getLong("ClientTaskTemplateLastDelete_ms",appInstance.clientTaskTemplateLastDeleteMs);
			dateTimeHelper.log(String.format ("%s ClientTaskTemplateLastDelete_ms = %d, %s",
					TAG, appInstance.clientTaskTemplateLastDeleteMs, dateTimeHelper.formatIsoUtcMillis(appInstance.clientTaskTemplateLastDeleteMs)));

			// myDevice is the same object as activeState. It must be assigned before the
			// eventTimes and batteryState reads below, which go through myDevice.
			firstFragmentHolder = new LocatedDevice();
			activeState = new LocatedDevice();
			myDevice = activeState;

			// A default of 0 means the event was never recorded.
			myDevice.eventTimes.firstMotionTodayMs = appInstance.prefs.getLong("Event_FirstMotionToday_ms",0L);
			dateTimeHelper.log (String.format (appInstance.locale,"%s Event_FirstMotionToday_ms == %d %s UTC", TAG, myDevice.eventTimes.firstMotionTodayMs, dateTimeHelper.formatIsoUtcMillis(myDevice.eventTimes.firstMotionTodayMs)));

			myDevice.eventTimes.screenOnWarningMs = appInstance.prefs.getLong("Event_ScreenOnWarning_ms",0L);
			dateTimeHelper.log (String.format (appInstance.locale,"%s Event_ScreenOnWarning_ms == %d %s UTC", TAG, myDevice.eventTimes.screenOnWarningMs, dateTimeHelper.formatIsoUtcMillis(myDevice.eventTimes.screenOnWarningMs)));

			myDevice.eventTimes.screenOffAfterWarningMs = appInstance.prefs.getLong("Event_ScreenOffAfterWarning_ms",0L);
			dateTimeHelper.log (String.format (appInstance.locale,"%s Event_ScreenOffAfterWarning_ms == %d %s UTC", TAG, myDevice.eventTimes.screenOffAfterWarningMs, dateTimeHelper.formatIsoUtcMillis(myDevice.eventTimes.screenOffAfterWarningMs)));

			myDevice.batteryState.percent = appInstance.prefs.getInt("prev_bat_percent", 0);
			dateTimeHelper.log (String.format (appInstance.locale,"%s prev_bat_percent == %d%%", TAG, myDevice.batteryState.percent));

			myDevice.batteryState.status = appInstance.prefs.getInt("prev_bat_status", 0);
			dateTimeHelper.log (String.format (appInstance.locale,"%s prev_bat_status == %d %s", TAG, myDevice.batteryState.status, myDevice.batteryState.describe(myDevice.batteryState.status)));

			eventQueue.screenOnMs = appInstance.prefs.getLong("ScreenOn_ms", 0L);
			dateTimeHelper.log (String.format(appInstance.locale,"%s ScreenOn_ms == %d %s UTC", TAG, eventQueue.screenOnMs, dateTimeHelper.formatIsoUtcMillis(eventQueue.screenOnMs)));

			eventQueue.screenOffMs = appInstance.prefs.getLong("ScreenOff_ms", 0L);
			dateTimeHelper.log (String.format(appInstance.locale,"%s ScreenOff_ms == %d %s UTC", TAG, eventQueue.screenOffMs, dateTimeHelper.formatIsoUtcMillis(eventQueue.screenOffMs)));

			eventQueue.userPresentMs = appInstance.prefs.getLong("UserPresent_ms", 0L);
			dateTimeHelper.log (String.format (appInstance.locale,"%s UserPresent_ms == %d %s UTC", TAG, eventQueue.userPresentMs, dateTimeHelper.formatIsoUtcMillis(eventQueue.userPresentMs)));

			/* Speed units */
			appInstance.feetUnits         = appInstance.prefs.getBoolean("isUnitsKilometersPerHour", appInstance.feetUnits);
			appInstance.alertsEnabled     = appInstance.prefs.getBoolean("isUnitsMilesPerHour",      appInstance.alertsEnabled);

			/* Distance units */
			appInstance.isEnabledAlt      = appInstance.prefs.getBoolean("isUnitsMetric",            appInstance.isEnabledAlt);
			appInstance.alarmOn           = appInstance.prefs.getBoolean("isUnitsMilesMeters",       appInstance.alarmOn);
			appInstance.unitsMilesYards   = appInstance.prefs.getBoolean("isUnitsMilesYards",        appInstance.unitsMilesYards);
			appInstance.unitsMilesFeet    = appInstance.prefs.getBoolean("isUnitsMilesFeet",         appInstance.unitsMilesFeet);

			/* Temperature units */
			appInstance.unitsCelsius      = appInstance.prefs.getBoolean("isUnitsCelsius",           appInstance.unitsCelsius);
			appInstance.unitsFahrenheit   = appInstance.prefs.getBoolean("isUnitsFahrenheit",        appInstance.unitsFahrenheit);

			appInstance.appId  = res.getString(R.string.app_id);

			// Runs after the saved device, battery and screen values above have been loaded into
			// the same object.
			activeState.refresh();

			appUid = getApplicationInfo().uid;
			packageName = getPackageName();
			// The application uid doubles as the notification id, so it stays the same across
			// starts of one install.
			notificationId = getApplicationInfo().uid;

			dateTimeHelper.log (TAG + "getApplicationInfo()=" + getApplicationInfo().toString());

			if (getApplicationInfo().name == null)
			{	dateTimeHelper.log (TAG + "getApplicationInfo().name=null");
			}
			else
			{	dateTimeHelper.log (TAG + "getApplicationInfo().name=" + getApplicationInfo().name);
			}

			dateTimeHelper.log (TAG + "getApplicationInfo().packageName=" + getApplicationInfo().packageName);
			dateTimeHelper.log (TAG + "getPackageName()=" + getPackageName());

			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			pkgName = pInfo.packageName;
			versionCode = pInfo.versionCode;
			versionName = pInfo.versionName;

			dateTimeHelper.log (TAG + "pInfo.packageName=" + pInfo.packageName);
			dateTimeHelper.log (String.format (appInstance.locale,"%s pInfo.versionCode=%d", TAG, pInfo.versionCode));
			dateTimeHelper.log (TAG + "pInfo.versionName=" + pInfo.versionName);

		}
		catch (Exception ex)
		{	appInstance.logException(TAG,ex);
		}


		// Action strings are prefixed with the package name so each package build gets its own
		// actions.
		ackGroupAction = String.format ("%s.LevAction_AckGroup",appInstance.getPackageName());
		String.format ("%s.LevAction_OpenApp",appInstance.getPackageName());
		activityAction = String.format ("%s.LevAction_OpenApp_GroupStory",appInstance.getPackageName());

		packageKey = packageName;

		eventQueue.deviceInfo = createDeviceInfo(packageKey, 0L);

		appLabel = String.format (appInstance.locale, "%s", getString(R.string.app_name));

        /* Modes of operation */
		isTrustedWellbeing = pkgName.equals ("com.torrenia.mobility.trustedwellbeing");
		isRegistered = pkgName.equals ("com.torrenia.mobility.trustedelderlycare");
        isLoading = pkgName.equals ("com.torrenia.mobility.trustedlocationaid");
		isLevMobility = pkgName.equals ("com.torrenia.mobility.levmobility");
        isGroupTracker = pkgName.equals ("com.torrenia.mobility.grouptracker");
		isConnected = pkgName.equals ("com.torrenia.mobility.serviceimprovement");

		boolean isChronopostDriver = pkgName.equals ("com.torrenia.mobility.chronopostdriver");
		isCancelled = isChronopostDriver;
		// isTrustedTransport covers two package names, and isCancelled and isBlocked follow the
		// first of them.
		isTrustedTransport = isChronopostDriver || pkgName.equals ("com.torrenia.mobility.trustedtransport");
		isBlocked = isChronopostDriver;

		isDirty = pkgName.equals ("com.torrenia.mobility.lapostedemo.hubtools");
        // isBlocked is also set for this package, on top of the case above.
        if (isDirty) isBlocked = true;

		isMuted = isTrustedTransport;
		// Below API 18 isMuted is always false, whatever isTrustedTransport is.
		if (Build.VERSION.SDK_INT < 18) isMuted = false;

		defaultStartUrl = appContext.getString (R.string.default_start_url);
		// A saved DefaultStartURL overrides the value from resources.
		defaultStartUrl = prefs.getString("DefaultStartURL",defaultStartUrl);

		appVersionBoxed = appVersion;
		buildTimestamp = "2021-03-05 22:08";

		// The format puts appVersion after "1.", so 4.7 gives "Version 1.4.7 - " followed by
		// buildTimestamp.
		versionLabel = String.format (appInstance.locale, "Version 1.%.1f - %s", appVersion, buildTimestamp);

		beaconStore = new TaskHelper(this);
		iconSet = new ImageHelper(this);
		appSettings = new LogDatabase(this);
		consentHelper = new LocalDatabase(this);

		// Any exception in this block resets the device registration, including ones from the
		// color lookups, scheduleAlarm or configureHosts. Steps that can fail for other reasons
		// will also wipe a good registration.
		try
		{	appInstance.getClass();
			// IsRegistered keeps its current value when the key is absent.
			eventQueue.registeredFlag = prefs.getBoolean("IsRegistered",eventQueue.registeredFlag);
			// Registration values are stored as strings and parsed here. A missing key parses its
			// default ("-1" or "0"). A non-numeric or out-of-range value throws
			// NumberFormatException, which jumps to the catch below and clears the whole
			// registration.
			lastLocationId = (long) (Long.parseLong(prefs.getString("RegDeviceKey","-1")));
			registeredDeviceId = (int) (Integer.parseInt(prefs.getString("RegDeviceID","-1")));
			pollCount = (int) (Integer.parseInt(prefs.getString("RegLatitude","0")));
			registeredLongitude = (int) (Integer.parseInt(prefs.getString("RegLongitude","0")));
			lastFixTime = (long) (Long.parseLong(prefs.getString("RegLocTime_ms","0")));

			dateTimeHelper.log (String.format (appInstance.locale,"%s ApplicationID = %d , ApplicationPackageName = %s, ApplicationName = %s", TAG,appUid,packageName,appLabel));

			dateTimeHelper.log (String.format (appInstance.locale,"%s IsRegistered == %s , Good Device Registration - Not Doing Reset", TAG,eventQueue.registeredFlag ? "TRUE" : "FALSE"));

			myDevice.deviceName = prefs.getString("DeviceName","");
            myDevice.deviceLabel = prefs.getString("DeviceLabel","");

            myDevice.defaultDeviceLabel = prefs.getString("MyDefaultDeviceLabel","");

            dateTimeHelper.log(String.format("%s: LTA.MyDevice.DeviceLabel = %s", TAG, appInstance.myDevice.deviceLabel));

			myActiveGroupIds = prefs.getString("MyActiveGroupIDs",myActiveGroupIds);
			dateTimeHelper.log (String.format (appInstance.locale,"%s LTA.MyActiveGroupIDs=%s",TAG,appInstance.myActiveGroupIds));

			privacyGroups = prefs.getString("PrivacyGroups",privacyGroups);

			appInstance.consentHelper.memberTable.refresh();

			deviceReady = true;

			if (appInstance.deviceReady)
			{	dateTimeHelper.log(String.format (appInstance.locale, "%s MyDevice.LevDeviceID == %s", TAG, myDevice.deviceId));
			}

			dateTimeHelper.log(TAG + "SvrDefault = new SvrInstanceAWS");
			// config must exist before configureHosts runs.
			config = new ConfigImpl();

			if (notifyEnabled)
			{	config.notifyOn = true;
			}

			config.active = true;

			configureHosts();

			// Indexes 0 and 1 are read, so configureHosts must leave at least two entries in
			// hostNames and hostPorts. Otherwise the index error lands in the reset catch.
			dateTimeHelper.log(String.format (appInstance.locale,"%s UsePostgresOnAWS host[0]=%s port[0]=%d host[1]=%s port[1]=%d", TAG,hostNames[0],hostPorts[0],hostNames[1],hostPorts[1]));

			getMyActivePlaces2();

			getMyActiveGroupRegisterPrivacyGroups(TAG,false);

			// The place and event caches are loaded after the active groups have been registered.
			appInstance.consentHelper.groupPlacesTable.cachedPlaces = appInstance.consentHelper.groupPlacesTable.loadPlaces();

			appInstance.consentHelper.storyEventTable.cachedEvents = appInstance.consentHelper.storyEventTable.loadEvents();

			appInstance.getClass();
			// These are different clocks: elapsedRealtime counts deep sleep and uptimeMillis does
			// not. Compare each only with readings from the same clock.
			createdTime = SystemClock.elapsedRealtime();
			resumedTime = SystemClock.uptimeMillis();

			scheduleAlarm();

			/* preload colors */

			appInstance.getClass();
			ContextCompat.getColor(appContext, R.color.white_overlay);
			white = ContextCompat.getColor(appContext, R.color.white);
			ContextCompat.getColor(appContext, R.color.royalblue);
			ContextCompat.getColor(appContext, R.color.transparent);
			ContextCompat.getColor(appContext, R.color.black_overlay11);
			ContextCompat.getColor(appContext, R.color.black_overlay33);
			ContextCompat.getColor(appContext, R.color.deptextblue);
			ContextCompat.getColor(appContext, R.color.arrtextorange);
			errtextred = ContextCompat.getColor(appContext, R.color.errtextred);

			ContextCompat.getColor(appContext, R.color.white);
			ContextCompat.getColor(appContext, R.color.white2);

			lightYellow1 = ContextCompat.getColor(appContext, R.color.yellow1);

			ContextCompat.getColor(appContext, R.color.purple1);
			purple2 = ContextCompat.getColor(appContext, R.color.purple2);

			ContextCompat.getColor(appContext, R.color.grey02);
			promptcyan = ContextCompat.getColor(appContext, R.color.promptcyan);

			ageBlueColor = ContextCompat.getColor(appContext, R.color.age_blue);
			ageGreenColor = ContextCompat.getColor(appContext, R.color.age_green);
			ageOrangeColor = ContextCompat.getColor(appContext, R.color.age_orange);
			ageRedColor = ContextCompat.getColor(appContext, R.color.age_red);

			grey3 = ContextCompat.getColor(appContext, R.color.grey05);
		}
		catch (Exception ex)
		{	dateTimeHelper.log (String.format (appInstance.locale,"%s Exception: %s", TAG, ex.getMessage()));

			dateTimeHelper.log(TAG + "Bad Device Registration - Doing Reset");

			lastLocationId = -1L;
			registeredDeviceId = -1;
			pollCount = 0;
			registeredLongitude = 0;
			lastFixTime = 0L;

			eventQueue.registeredFlag = false;

			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("RegDeviceKey", Long.toString(lastLocationId));
			editor.putString("RegDeviceID", Integer.toString (registeredDeviceId));
			editor.putString("RegLatitude", Integer.toString(pollCount));
			editor.putString("RegLongitude", Integer.toString(registeredLongitude));
			editor.putString("RegLocTime_ms", Long.toString(lastFixTime));
			editor.putBoolean("IsRegistered", eventQueue.registeredFlag);
			// commit() writes synchronously, so the reset values are on disk before onCreate
			// returns. The next start reads -1/0 and IsRegistered false instead of the bad values.
			editor.commit();
		}
	}
}
