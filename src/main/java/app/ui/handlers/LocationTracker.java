/*
 * Runs one bounded location-acquisition burst. start2 starts a thread with its own looper; that
 * thread loads the newest stored location row, requests GPS and network updates on the looper and
 * arms a 45-second timeout. Readings arrive in the inner listener, which keeps the latest one per
 * provider and calls stop once it has a usable reading or a provider is enabled or disabled. stop
 * removes updates, cancels the timer, quits the looper, stores the more accurate last reading
 * through trackLocalInsert, syncs the track log and releases the wake lock taken by start2.
 */
package app.ui.handlers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.log.DateTimeHelper;
import app.log.LogDatabase;
import app.log.RepeatTimer;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;

import java.sql.Timestamp;

public class LocationTracker {
	/**
	 * Application object that holds settings, caches and services. The constructor registers this
	 * instance on it as locationTracker.
	 */
	public Lev_ThisApplication action;
	public DateTimeHelper logger;
	//
    public LogDatabase database = null;
	/**
	 * Created lazily in refreshTrackingDb; its connection is closed after every sync attempt.
	 */
	public DbOperations dbStatusChecker = null;
	//
	public GeoCalculator geoHelper;
	//
	public boolean started = false;
	/**
	 * started keeps start2 from launching a second thread. stopped makes a nested or concurrent
	 * stop return at once while one is in progress. Both are reset to false at the end of stop, so
	 * another burst can start.
	 */
	public boolean stopped = false;
	//
	public LocationManager locationManager = null;
	public LocationListener locationListener = null;  
	/**
	 * Set when updates for that provider are requested and cleared by stopLocationUpdates. The
	 * listener reads them to decide whether to wait for the other provider.
	 */
	public boolean gpsActive = false;
	public boolean networkActive = false;
	//
	public Looper looper;
    /**
     * This class only ever sets it to 0: when updates are requested and on each reading. Its value
     * is logged before each reset.
     */
    public int watchdogCounter = 0;
    /**
     * Newest stored location row, read when the locator thread starts. isGoodNetLocation uses it
     * as the baseline for its speed check.
     */
    public LogDatabase.LocationLogTable.LocationLogRow lastGoodTrack = null;
    //
	public RepeatTimer timeoutTimer = null;
	/**
	 * Runs locatorRunnable; set to null by stop once the burst is over.
	 */
	public Thread locatorThread;
	//
	public long startTime;
	//
	
	public LocationTracker(Lev_ThisApplication action_in){
		// Reads settings from shared preferences into the application object. Each getter's
		// default is the current value, so a missing key leaves that setting unchanged. An
		// exception, such as parseInt failing on a non-numeric string, is logged and skips the
		// remaining steps, so geoHelper can stay null.
		action = action_in;
		logger = action.dateTimeHelper;
		String str = "Lev_Tracking" + " NEW: ";
		logger.log(str);
		//
		action.locationTracker = this;
		//
		try {
			locationManager = (LocationManager) action.getSystemService(Context.LOCATION_SERVICE);
			locationListener = new MyLocationListener();
			//
		    if (action.prefs == null) {
		    	action.prefs = PreferenceManager.getDefaultSharedPreferences(action);
		    }
		    action.loggingMode = action.prefs.getInt("cbp_loggingmode", action.loggingMode);
		    action.activeShiftCount = action.prefs.getInt("ActiveShiftCount", action.activeShiftCount);
			action.activeJobCount = action.prefs.getInt("ActiveJob", action.activeJobCount);
		    // Maps the mode to loggingEnabled: 0 is off, 1 is on while the active job count is
		    // above 0, 2 is on while the active shift count is above 0, 3 is always on, and any
		    // other value is off. For example, mode 2 with an ActiveShiftCount of 0 gives false.
		    switch (action.loggingMode){
		    case 0:
				action.loggingEnabled = false;
				break;
		    case 1:
				action.loggingEnabled = (action.activeJobCount > 0);
		    	break;
		    case 2:
		    	action.loggingEnabled = (action.activeShiftCount > 0);
		    	break;
		    case 3:
		    	action.loggingEnabled = true;
		    	break;
		    default:
		    	action.loggingEnabled = false;
		    }
			//
			action.skipSmallMovements = action.prefs.getBoolean("cbp_SKIP_SMALL_MOVEMENTS", action.skipSmallMovements);
			//
			action.gpsMinSecs = Integer.parseInt(action.prefs.getString("etp_GPS_MINSECS", Integer.toString(action.gpsMinSecs)));
			action.gpsMinMeters = Integer.parseInt(action.prefs.getString("etp_GPS_MINMETERS", Integer.toString(action.gpsMinMeters)));
			action.machineName = action.prefs.getString("levtracker_machinename_edittext", action.machineName);
			action.regAccountId = action.prefs.getString("RegAccountID", action.regAccountId);
			action.registrationId = action.prefs.getString("RegistrationID", action.registrationId);
			//
			geoHelper = new GeoCalculator(action);
			logger.log(String.format(action.locale, "%s SKIP_SMALL_MOVEMENTS is %s", str, (action.skipSmallMovements?"ON":"OFF")));
			logger.log(String.format(action.locale, "%s GPS_MINSECS = %d", str, action.gpsMinSecs));
			logger.log(String.format(action.locale, "%s GPS_MINMETERS = %d", str, action.gpsMinMeters));
			}
		catch (Exception ex) {
			action.logException(str, ex, null);
			}
	}
	
	/**
	 * Replaces any running timer with a new one of timeoutMillis. new Handler() binds to the
	 * calling thread's looper. It is called from locatorRunnable after Looper.prepare, so the
	 * timeout runs on the locator thread; called from a thread without a looper, the Handler
	 * constructor throws.
	 */
	public void restartTimeout()
	{
		String str = "Lev_Tracking" + ".Restart_tmrLocatorTimeout: ";
		logger.log(str + String.format(action.locale, "%d ms", timeoutMillis));
		if(timeoutTimer != null){
			timeoutTimer.stop();
		}
		timeoutTimer = null;
		timeoutTimer = new RepeatTimer(new Handler(), timeoutRunnable, timeoutMillis);
		timeoutTimer.start();
	}
	
	/**
	 * Acquires a partial wake lock so the CPU keeps running during the burst. The lock is stored
	 * on the monitor service, and stop releases it.
	 */
	public void start2(){
		String str = "Lev_Tracking" + ".LocatorStart: ";
		if(!started){
			//
			logger.log("starting Locator");
			started = true;
			stopped = false;
			String wakeLockTag = String.format("%s:LocatorWakeLock", action.getPackageName());
			logger.log(String.format("%s newWakeLock %s", str, wakeLockTag));
			action.monitorService.locatorWakeLock = action.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
			action.monitorService.locatorWakeLock.acquire();
			startTime = SystemClock.uptimeMillis();
			locatorThread = new Thread(locatorRunnable);
			locatorThread.start();
		}
	}
	
	/**
	 * Order matters: updates are removed first so no new readings arrive, then the timer is
	 * cancelled, and quitting the looper lets Looper.loop in locatorRunnable return so the thread
	 * ends. Saving and syncing run afterwards on whichever thread called stop.
	 */
	public void stop(){
		String str = "Lev_Tracking" + ".LocatorStop: ";
		try {
			if(stopped){
				return;
			}
			stopped = true;
			//
			stopLocationUpdates();
			//
			if(timeoutTimer != null){
				timeoutTimer.stop();
			}
			timeoutTimer = null;
			//
			if(looper != null){
				looper.quit();
			}
			// store the more accurate of the last NET and GPS fixes
			LogDatabase.LocationLogTable.LocationLogRow saveLocation = null;
			if(lastNetLocation != null){
		    	if(lastGpsLocation != null){
		    		// A smaller accuracy value means a smaller error radius. On a tie GPS wins:
		    		// net 30 and GPS 30 saves the GPS row, while net 20 and GPS 40 saves the
		    		// network row.
		    		if(lastNetLocation.accuracy < lastGpsLocation.accuracy){
		    			saveLocation = lastNetLocation;
		    		} else {
		    			saveLocation = lastGpsLocation;
		    		}
		    	} else {
		    		saveLocation = lastNetLocation;
		    	}
			} else {
		    	if(lastGpsLocation != null){
		    		saveLocation = lastGpsLocation;
		    	}
		    }
			if(saveLocation != null){
				// trackLocalInsert can sleep up to 6 s waiting for the sync flag, which blocks
				// this caller as well.
				trackLocalInsert(saveLocation);
			}
			//
			refreshTrackingDb();
		} catch (Exception ex) {
			action.logException(str, ex, null);
		}
		// Kept outside the try, so the wake lock is released even if saving or syncing throws.
		if(action.monitorService.locatorWakeLock != null) {
			action.monitorService.locatorWakeLock.release();
			logger.log(str + "LocatorWakeLock.release()");
		} else {
			logger.log(str + "LocatorWakeLock == null");
		}
		action.monitorService.locatorWakeLock = null;
		stopped = false;
		started = false;
		locatorThread = null;
    	}

 	/**
 	 * With a null manager or listener it logs an error and returns without clearing the active
 	 * flags. One listener serves both providers, so a single removeUpdates stops both.
 	 */
 	public void stopLocationUpdates(){
		String str = "Lev_Tracking" + ".StopLocationListenerUpdates: ";
		if(locationManager == null){
			logger.log(str + "mLocationManager == null");
			action.logError(str, "mLocationManager == null", null, null);
			return;
		} else if(locationListener == null){
			logger.log(str + "mLocationListener == null");
			action.logError(str, "mLocationListener == null", null, null);
			return;
		}
		logger.log(str + "Stopping Location Listeners");
		gpsActive = false;
    	networkActive = false;
		try {
			locationManager.removeUpdates(locationListener);
		} catch (SecurityException ex) {
			action.logException(str, ex, null);
		}
	}
	
	/**
	 * Needs fine location permission. Updates are requested only while the GPS provider is
	 * enabled, and they are delivered on the looper, so this must run after locatorRunnable has
	 * set looper. Example: a gpsMinSecs of 10 gives a minimum interval of 10000 ms.
	 */
	public void startGpsUpdates(){
		String str = "Lev_Tracking" + ".StartGPSLocationListenerUpdates: ";
    	String provider = LocationManager.GPS_PROVIDER.toUpperCase(); 
        int permissionCheck = action.getApplicationContext().getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, action.packageName);
        if(permissionCheck != PackageManager.PERMISSION_DENIED)
        {
            int mLocTimeMillis = action.gpsMinSecs * 1000;
            int mLocDistanceMeters = action.gpsMinMeters;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            	logger.log(str + String.format(action.locale, "Starting LocationProvider %s", provider));
            	gpsActive = true;
                // Cleared so that only readings from this request count.
                lastGpsLocation = null;
                try {
                	locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, mLocTimeMillis, mLocDistanceMeters, locationListener, looper);
                } catch (SecurityException ex) {
            		action.logException(str+".requestLocationUpdates", ex, null);
                } 
                watchdogCounter = 0;
            }
        }
	}

	public void startNetUpdates() {
		String str = "Lev_Tracking" + ".StartNETLocationListenerUpdates: ";
    	String provider = LocationManager.NETWORK_PROVIDER.toUpperCase(); 
        PackageManager packageManager = action.getApplicationContext().getPackageManager();
        // Either fine or coarse permission is enough for network locations.
        if(packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, action.packageName) != PackageManager.PERMISSION_DENIED
        		|| packageManager.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, action.packageName) != PackageManager.PERMISSION_DENIED)
        {
            int mLocTimeMillis = action.gpsMinSecs * 1000;
            int mLocDistanceMeters = action.gpsMinMeters;
        	if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            	logger.log(str + String.format(action.locale, "Starting LocationProvider %s", provider));
            	networkActive = true;
                lastNetLocation = null;
                try {
                	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mLocTimeMillis, mLocDistanceMeters, locationListener, looper);
                } catch (SecurityException ex) {
                	action.logException(str+".requestLocationUpdates", ex, null);
                }
                watchdogCounter = 0;
            }
		}
	}
	
	/**
	 * Haversine distance in kilometres on a sphere of radius 6371 km; callers multiply by 1000 to
	 * get metres. Example: 0.01° of latitude apart at the same longitude gives dLat ≈ 0.000174533
	 * rad and c ≈ 0.000174533, so the distance is ≈ 1.112 km. Returns null if the computation
	 * throws.
	 */
	public final Double getDistance2(double gpsLatFrom, double gpsLonFrom, double gpsLatTo, double gpsLonTo){
		String str = "Lev_Tracking" + ".getDistance(): ";
        //
		Double distance = 0.0;
		try {
            double earthRadius = 6371; // in Km
            double dLat = Math.toRadians(gpsLatTo - gpsLatFrom);
            double dLng = Math.toRadians(gpsLonTo - gpsLonFrom);
            double sindLat = Math.sin(dLat / 2);
            double sindLng = Math.sin(dLng / 2);
            double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2) * Math.cos(Math.toRadians(gpsLatFrom)) * Math.cos(Math.toRadians(gpsLatTo));
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
            distance = earthRadius * c;
		} catch (Exception ex) {
	    	distance = null;
			action.logException(str, ex, null);
		}
		return distance;
	}
    
	/**
	 * Latest reading per provider within the current burst. Both are cleared at thread start and
	 * when that provider's updates begin, and stop compares them. isGoodNetLocation may clear
	 * lastNetLocation, and a network reading of 500 m or more has its accuracy doubled.
	 */
	public LogDatabase.LocationLogTable.LocationLogRow lastGpsLocation = null;  
    public LogDatabase.LocationLogTable.LocationLogRow lastNetLocation = null;  
	/**
	 * Decides when the burst ends; each callback runs on the locator looper.
	 */
	public class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			String provider = loc.getProvider();
			String str = String.format(action.locale, "%s.MyLocationListener.onLocationChanged(%s): ", "Lev_Tracking", provider);
			try {
		    	if(database == null){
		    		database = action.logDatabase;
		    	}
		    	// The row's time is replaced with the current UTC time from the logger, not the
		    	// time of the Location itself. The speed check in isGoodNetLocation therefore uses
		    	// arrival times.
		    	LogDatabase.LocationLogTable.LocationLogRow LLtrk = database.locationTable.rowFromLocation(loc, null);
				LLtrk.locTimeMs = logger.nowUtcMillis();
				LLtrk.locTimeUtc = new Timestamp(LLtrk.locTimeMs);
				action.secondaryCache = LLtrk;
	            // A reading without accuracy is logged and not kept per provider, so it cannot end
	            // the burst.
	            if(LLtrk.accuracy == null){
	            	logger.log(str + "Accuracy is null");
	            	action.logError(str, "Accuracy is null", null, null);
	            } else {
	                // 0 for GPS or any other provider, 1 for network.
	                int provider_ID = 0;
		            if(provider.equals(LocationManager.GPS_PROVIDER)){
		            	lastGpsLocation = LLtrk;
		            } else if(provider.equals(LocationManager.NETWORK_PROVIDER)){
			        	provider_ID = 1;
		            	lastNetLocation = LLtrk;
		            }
		    		logger.log(str + String.format(action.locale, "Provider=%s WatchdogCounter == %d resetting to 0", LLtrk.locationProvider, watchdogCounter));
		            watchdogCounter = 0;
		            // With both providers running: before any network reading, the listener waits
		            // while GPS is also absent and stops if GPS arrived first. After a network
		            // reading, the burst ends once a GPS reading also exists; otherwise it keeps
		            // waiting.
		            if(gpsActive && networkActive){
			            if(lastNetLocation == null){
			        		if(lastGpsLocation == null){
					    			return;
			        		}
			        		logger.log(str + " no NET before GPS Location ..LocatorStop");
			        		stop();
			            	return;
			            }
		            	// Only a plausible network reading is graded here: under 75 m over a
		            	// connected WiFi network ends the burst, 75 to 500 m is only logged, and
		            	// 500 m or more has its accuracy doubled (600 becomes 1200), so it loses
		            	// to a GPS reading in stop.
		            	if(provider_ID != 0 && isGoodNetLocation(LocationTracker.this)){
				            if(lastNetLocation.accuracy < 75.0){
				            	if(action.netMonitor.isConnected(action.activeNetworkInfo())){
				            		// network type 1 is WIFI
				            		if(action.deviceInfo.network.networkType == 1){
						            	logger.log(str + "NET Location <75m and WIFI ..");
						        		stop();
				            		} else {
							        	logger.log(str + "NET Location <75m and NOT WIFI ..");
				            		}
				            	} else {
						        	logger.log(str + "NET Location without internet connection ???");
				            	}
				            } else if(lastNetLocation.accuracy < 500.00){
					        	logger.log(String.format(action.locale, "%s NETLocation.Accuracy = %dm, >= 75m ..", str, lastNetLocation.accuracy.intValue()));
			        		} else {
					        	logger.log(String.format(action.locale, "%s NETLocation.Accuracy = %dm, >= 500m .. probably over-optimistic so doubling it", str, lastNetLocation.accuracy.intValue()));
				            	lastNetLocation.accuracy *= 2;
			        		}
		            	}
			            if(lastGpsLocation == null){
				        	return;
			            }
			            logger.log(str + " poor NET before GPS Location ..LocatorStop");
	            		stop();
		            	return;
		            }
		            // Reached only when at most one provider is running; the burst ends at that
		            // provider's first kept reading.
		            if(gpsActive){
			            if(lastGpsLocation != null){
			            	logger.log(str + " only GPS Location ..LocatorStop");
		            		stop();
			            }
		            }
		            if(networkActive){
			            if(lastNetLocation != null){
			            	logger.log(str + " only NET Location ..LocatorStop");
			            	stop();
			            }
		            }
	            }
			} catch (Exception ex) {
				action.logException(str, ex, null);
			}
		}

		/**
		 * Disabling or enabling any provider ends the burst; a status change is only logged.
		 */
		@Override
		public void onProviderDisabled(String provider) {
	        String str = String.format(action.locale, "%s.MyLocationListener.onProviderDisabled: ", "Lev_Tracking");
	        str += String.format(action.locale, "(%s)" , provider);
	        logger.log(str);
    		stop();
		}

		@Override
		public void onProviderEnabled(String provider) {
	        String str = String.format(action.locale, "%s.MyLocationListener.onProviderEnabled: ", "Lev_Tracking");
	        str += String.format(action.locale, "(%s)" , provider);
	        logger.log(str);
    		stop();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
	        String str = String.format(action.locale, "%s.MyLocationListener.onStatusChanged: ", "Lev_Tracking");
	        str += String.format(action.locale, "(%s, %d)" , provider, status);
	        logger.log(str);
		}
	}

	/**
	 * locatorRunnable sets this back to 45000 before arming the timer, so each burst is limited to
	 * 45 s.
	 */
	public int timeoutMillis = 45000; /* 45 seconds */
	
	public Runnable timeoutRunnable = new Runnable() {
		public void run() {
			// Clears the timer reference first, so stop finds no timer to cancel.
			if(timeoutTimer != null){
				timeoutTimer.stop();
			}
			timeoutTimer = null;
			stop(); /* this will kill locatorRunnable's looper and adios */
		}
	};
	
	/**
	 * Body of the locator thread: it prepares a looper, resets state, loads the baseline, requests
	 * updates, arms the timeout and prunes old rows, then blocks in Looper.loop until stop quits
	 * it. Any exception is logged and ends the burst through stop.
	 */
	public Runnable locatorRunnable= new Runnable() {
		public void run() {
			String str = "Lev_Tracking" + ".LocatorThreadRunnable.run: ";
			try {
				// Needed before the Handler in restartTimeout is created and before looper is
				// passed to requestLocationUpdates.
				Looper.prepare();  // create message loop withing this thread
				looper = Looper.myLooper();
				timeoutMillis = 45000;
				action.gpsMinSecs = 10;
				action.gpsMinMeters = 20;
		    	if(database == null){
		    		database = action.logDatabase;
		    	}
				// Drops any registration left over from an earlier burst before new requests are
				// made.
				stopLocationUpdates();
		        lastGpsLocation = null;  
		        lastNetLocation = null;
		        String strSQL;
		    	// Sorting by RowID DESC with a limit of "1" returns only the most recently
		    	// inserted row.
		    	Cursor rs = database.locationTable.query(null, "RowID DESC", "1");
		    	rs.moveToFirst();
		    	// With an empty table lastGoodTrack is null, so isGoodNetLocation accepts the
		    	// first network reading.
		    	if(rs.getCount() <= 0){
		        	logger.log(str + "Select LocationLog: no last track");
		    		lastGoodTrack = null;
		    	} else {
		    		lastGoodTrack = database.locationTable.rowFromCursor(rs);
		    	}
		    	rs.close();
		    	startGpsUpdates();
		    	startNetUpdates();
		    	// Armed after the requests, so the 45 s counts from when updates were requested.
		    	restartTimeout();
		    	// drop location log rows older than 49 hours
		    	LogDatabase.LocationLogTable locationTable = database.locationTable;
		    	// 49 × 3,600,000 ms = 176,400,000 ms before the current time.
		    	strSQL = String.format(action.locale, "LocTime_ms < %d", logger.nowUtcMillis() - 176400000L);
		    	int deleteCount = locationTable.delete(strSQL);
		    	logger.log(String.format(action.locale, "%s LocationLog rows deleted = %d", str, deleteCount));
		    	//
		    	Looper.loop();
			} catch(Exception ex) {
				action.logException(str, ex, null);
				stop();
			}
		}
	};

	/**
	 * Static, taking the tracker; its caller ensures lastNetLocation is non-null. It accepts when
	 * there is no baseline or createTimedTravel returns null. Otherwise, a travel speed at or
	 * above 1127 km/h between the baseline and the network reading clears lastNetLocation and
	 * returns false.
	 */
	public static boolean isGoodNetLocation(LocationTracker tracker) {
		String str = "Lev_Tracking" + ".IsGoodNETLocation: ";
		if(tracker.lastGoodTrack == null) {
			tracker.logger.log(str + "LastGoodTrack == null");
			return true;
		}
		double LatitudeFrom = tracker.lastGoodTrack.latitude;
		double LongitudeFrom = tracker.lastGoodTrack.longitude;
		long LocTimeFrom = tracker.lastGoodTrack.locTimeMs;
		double LatitudeTo = tracker.lastNetLocation.latitude;
		double LongitudeTo = tracker.lastNetLocation.longitude;
		long locTimeTo = tracker.lastNetLocation.locTimeMs;
		GeoCalculator.Travel geo = tracker.geoHelper.createTimedTravel(LatitudeFrom, LongitudeFrom, LatitudeTo, LongitudeTo, LocTimeFrom, locTimeTo);
		if (geo == null){
			tracker.logger.log(str + "geo == null");
			return true;
		}
		if (geo.speedKmh < 1127) {
			tracker.logger.log(str + "good NET Location");
			return true;
		}
		tracker.lastNetLocation = null;
		tracker.logger.log(str + "clearing BAD NET Location");
		return false;
	}
	

	/**
	 * Set from updateMyPlacesInOutStatus in trackLocalInsert; cleared before its sync wait and
	 * after a successful refresh.
	 */
	public boolean waitingForValidGroups = false;
	/**
	 * Returns true only when syncTrackLog reports a status of 0 or more. A negative status or an
	 * exception gives false, and the checker's connection is closed in every case.
	 */
	public boolean refreshTrackingDb() {
        String str = "Lev_Tracking" + ".Tracking_DB_Refresh ";
        boolean result = false;
		try {
			if(dbStatusChecker == null){
				dbStatusChecker = new DbOperations(action.config, action);
			}
    		if(database == null){
    			database = action.logDatabase;
    		}
    		int status = dbStatusChecker.syncTrackLog(database);
    		// the status name is looked up on a null reference
    		if(status < 0){
		    	logger.log(String.format(action.locale, "%s DBStatus = %d %s", str, 3, ((Lev_ThisApplication.SyncStatus) null).getStatusName(3)));
    		} else {
		    	logger.log(String.format(action.locale, "%s DBStatus = %d %s", str, 4, ((Lev_ThisApplication.SyncStatus) null).getStatusName(4)));
	            if(waitingForValidGroups){
    				waitingForValidGroups = false;
	            }
    			result = true;
    		}
		} catch (Exception ex) {
			result = false;
			action.logException(str, ex, null);
		} finally {
		    	if(dbStatusChecker != null) dbStatusChecker.closeConnection(str);
		}
		return result;
	}
	
	/**
	 * Works in two phases. First it sets the small-movement flag, inserts the row, links it to the
	 * current motion row, caches a clone and may update group locations; a failure here returns
	 * false. Second it waits for the sync flag and refreshes groups, places and near-place SMS;
	 * failures there are only logged and the result stays true.
	 */
	public final boolean trackLocalInsert(LogDatabase.LocationLogTable.LocationLogRow LL){
        String str = "Lev_Tracking" + ".TrackLocalInsert ";
        //
        boolean result = true;
		try {
			// a fix lying within the combined accuracy of the last stored one counts as a small movement
			action.eventQueue.smallMovement = action.primaryCache != null && action.eventQueue.skipSmallMovementsEnabled
					&& (!action.eventQueue.screenOn || action.currentActivity == null)
					&& getDistance2(LL.latitude, LL.longitude, action.primaryCache.latitude, action.primaryCache.longitude) * 1000.0
					< LL.accuracy + action.primaryCache.accuracy;
	    	LL.motionRowId = action.monitorService.motionId;
	    	if(database == null){
	    		database = action.logDatabase;
	    	}
			// The new row id is kept as storyId and written back into the motion row, so the two
			// rows reference each other.
			action.monitorService.storyId = database.locationTable.insertLocation(LL);
	    	if(LL.motionRowId != null){
	    		database.motionTable.updateTrackRowId(LL.motionRowId, action.monitorService.storyId);
	    	}
			// The clone becomes the baseline for the next small-movement comparison.
			action.primaryCache = LL.clone();
        	//
			if(!action.eventQueue.screenOn){
		    	logger.log(str + "LTA.TMM.ScreenOn == false, not doing GroupDevices.Update_MyDeviceLocationInAllGroups()");
			}
			else if(action.mainActivity == null){
		    	logger.log(str + "LTA.myActivityMain == null, not doing GroupDevices.Update_MyDeviceLocationInAllGroups()");
			}
			else if(action.localDatabase != null){
				action.localDatabase.memberTable.updateMyDeviceLocationInAllGroups();
			}
			else {
		    	logger.log(str + "LTA.LD == null");
			}
		} catch (Exception ex) {
			result = false;
			action.logException(str, ex, null);
			return result;
		}
		try {
			// Sleeps on the calling thread: up to 1 s, then 5 s more, 6 s in all before giving up.
			if(!action.monitorService.syncDone){
    			logger.sleep(1000);
    			logger.log(str + "Waiting 1s for LTA.serviceMonitor.ValidGroupsAndPlaces == true");
			}
			if(!action.monitorService.syncDone){
    			logger.sleep(5000);
    			logger.log(str + "Waiting 5s for LTA.serviceMonitor.ValidGroupsAndPlaces == true");
			}
			waitingForValidGroups = false;
			if(action.monitorService.syncDone){
		        //
				action.getMyActiveGroupRegisterPrivacyGroups(str, true);
				// Places are reloaded when the group list is null or isWaiting is false.
				if(action.groupList == null){
			    	logger.log(str + "MyActivePlaces == null, getMyActivePlaces()");
			        action.getMyActivePlaces2();
				}
				else if(action.isWaiting == false){
			    	logger.log(str + "IsMyActivePlacesPopulated == false, getMyActivePlaces()");
			        action.getMyActivePlaces2();
				}
		        //
				waitingForValidGroups = action.updateMyPlacesInOutStatus(str);
		        //
		        if(action.isBlocked){
			        sendGotoNearPlaceSms(LL);
		        }
		        return result;
			}
			String msg = String.format(action.locale, "LTA.serviceMonitor.ValidGroupsAndPlaces == false");
			logger.log(str + msg);
    		action.logError(str, msg, null, null);
    		return result;
		} catch (Exception ex) {
			action.logException(str, ex, null);
		}
		return result;
	}
	
	/**
	 * Finds a group register row with near-place SMS configured and not yet sent. If its place is
	 * enabled and the reading lies within gotoNearPlaceMeters, it queues the SMS in the background
	 * and stamps the send time. Returns false only when the cursor cannot move to its first row or
	 * an outer exception occurs.
	 */
	public final boolean sendGotoNearPlaceSms(LogDatabase.LocationLogTable.LocationLogRow LL){
		String str = "Lev_Tracking" + ".SendAnyGotoNearPlaceSMS ";
		try {
			LocalDatabase.GroupPlacesTable groupPlaces = action.localDatabase.groupPlaces;
			// These null checks only log; execution continues to the query.
			if(groupPlaces == null){
    			logger.log(str + "LTA.LD.GroupPlaces == null");
			}
			LocalDatabase.GroupRegisterLocalTable groupRegisterLocal = action.localDatabase.groupRegisterLocal;
			if(groupRegisterLocal == null){
    			logger.log(str + "LTA.LD.L2GroupRegisterLocal == null");
			}
    		Cursor rsGroup;
			String strSelReg = "";
			strSelReg += "(GotoPlaceID>1)";
			strSelReg += " AND ";
			strSelReg += "(LENGTH(GotoPhoneNumberForSMS)>0)";
			strSelReg += " AND ";
			strSelReg += "(LENGTH(GotoTextNearPlaceSMS)>0)";
			strSelReg += " AND ";
			strSelReg += "(GotoEnableSMS<>0)";
			strSelReg += " AND ";
			strSelReg += "(GotoSendNearPlaceSMS<>0)";
			strSelReg += " AND ";
			// Rows that already have a send time are excluded, so each row sends at most once
			// until that field is cleared.
			strSelReg += "(GotoSendNearPlaceSMS_ms IS NULL)";
			// The limit of "1" means nrows is at most 1, so the loop below runs at most once.
			rsGroup = groupRegisterLocal.query(strSelReg, "RegGroupID ASC", "1");
			rsGroup.moveToFirst();
			int ncols = rsGroup.getColumnCount();
			int nrows = rsGroup.getCount();
            logger.log(String.format(action.locale, "%s Select GroupRegisterLocal: Where(%s)", str, strSelReg));
            logger.log(String.format(action.locale, "%s Select GroupRegisterLocal: ncols=%d, nrows=%d", str, ncols, nrows));
            if(nrows > 0){
            	if(!rsGroup.moveToFirst()){
            		rsGroup.close();
            		return false;
            	}
	            for(int irowG = 0; irowG < nrows; irowG++){
	    			LocalDatabase.GroupRegisterLocalTable.GroupRegisterLocalRow r = groupRegisterLocal.rowFromCursor(rsGroup);
		            try {
	        			int nMode = action.localDatabase.groupRegister.getGroupMode(r.regGroupId);
		            	// Only groups for which notAllBitsSet(nMode, 12) is false are checked.
		            	if(!Lev_ThisApplication.notAllBitsSet(nMode, 12)){
		            		Cursor rsGroupPlace = action.localDatabase.groupPlaces.query(String.format(action.locale, "PlaceID=%d AND NOT PlaceDisabled", r.gotoPlaceId), null, "1");
		    				rsGroupPlace.moveToFirst();
		    				int ncolsP = rsGroupPlace.getColumnCount();
		    				int nrowsP = rsGroupPlace.getCount();
		                    logger.log(String.format(action.locale, "%s Select rsGroupPlaces: ncolsP=%d, nrowsP=%d", str, ncolsP, nrowsP));
		                    //
		    				if(nrowsP <= 0){
		        	        	logger.log(str + "Select GroupPlaces: row not found");
		    				}
		    				else{
		                    	LocalDatabase.GroupPlacesTable.PlaceRow pr = groupPlaces.rowFromCursor(rsGroupPlace);
            	        	    // Example: 0.15 km becomes 150 m; with a gotoNearPlaceMeters of
            	        	    // 200 the SMS is sent.
            	        	    Double distanceMeters = getDistance2(LL.latitude, LL.longitude, pr.latitude, pr.longitude) * 1000.0;
            	        	    if (distanceMeters != null){
            	                logger.log(String.format(action.locale, "%s Distance to %s = %dm", str, r.gotoPlaceName, distanceMeters.longValue()));
            	                if (distanceMeters < r.gotoNearPlaceMeters.longValue()){
            	    					action.runInBackground(action.new SendSmsRunnable(r.gotoPhoneNumberForSms, r.gotoTextNearPlaceSms));
            	    	        	    //
            			        	r.gotoSendNearPlaceSmsMs = logger.nowUtcMillis();
                    				groupRegisterLocal.update(r);
            	                }
            	        	} else {
            	    			logger.log(String.format(action.locale, "%s Distance to %s is NULL", str, r.gotoPlaceName));
            	        	}
		    				}
		    				rsGroupPlace.close();
		            	}
		            } catch (Exception ex) {
    					// An error on one row is logged and the loop moves on to the next row.
    					action.logException(str + "loop: ", ex, null);
					} 
	                if(!rsGroup.moveToNext()){
	                	break;
	                }
	            }
            } else {
                logger.log(str + "Select GroupRegister: row not found");
            }
            rsGroup.close();
            return true;
		} catch (Exception ex) {
			action.logException(str, ex, null);
		}
		return false;
	}}
