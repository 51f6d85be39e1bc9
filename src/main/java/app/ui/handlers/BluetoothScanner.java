/*
 * Runs a Bluetooth LE scan on its own looper thread and turns each matching advertisement into a
 * registered device, a view and a stored JSON record. startScanner takes a partial wake lock and
 * starts scanThread. Its scanRunnable prepares a looper, resets deviceList, starts the scan
 * through scanLeDevice(true) and arms a RepeatTimer. When that timer fires, timeoutRunnable calls
 * stopScanner, which stops the scan, quits the looper and releases the wake lock. Results from the
 * callbacks of both API paths go to addDeviceObject, and the started and stopping flags make
 * repeated start or stop calls return early until a cycle completes.
 */
package app.ui.handlers;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.bluetooth.AdvertisementData;
import app.bluetooth.device.BlueMaestroDevice;
import app.bluetooth.device.DeviceRegistry;
import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.log.LogDatabase;
import app.log.RepeatTimer;

import com.torrenia.mobility.levmobility.Lev_ThisApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BluetoothScanner {
	private static final String TAG = "Lev_Bluetooth";

	public Lev_ThisApplication app;
	public DateTimeHelper logger;

	/**
	 * Devices already handled in the current scan, matched by address. It is recreated empty each
	 * time the scan thread starts, so a device is parsed and stored at most once per scan.
	 */
	public List<BluetoothDevice> deviceList;
	/**
	 * Set when a scan is requested; scanLeDevice clears it on stop, or when the platform is below
	 * API 18.
	 */
	public boolean scanning;
	public long scanStartTime;
	/**
	 * Looper of the scan thread; stopScanner quits it so that the thread's Looper.loop() returns
	 * and the thread ends.
	 */
	public Looper scanLooper;


	public LogDatabase logDatabase = null;
	/**
	 * started makes a second startScanner return early until stopScanner finishes; stopping blocks
	 * re-entry into stopScanner while one is running, and stopScanner clears both at its end.
	 */
	public boolean started = false;
	public boolean stopping = false;

	public Thread scanThread;
	public RepeatTimer scanTimeout = null;
	/**
	 * Delay before timeoutRunnable stops the scan. scanRunnable sets it to 12000 before each scan,
	 * so this initial value applies only if restartTimeout runs before that.
	 */
	public int scanTimeoutMs = 45000; // default value

	/**
	 * Registers itself on the application as bluetoothScanner and resolves the adapter right away. Any
	 * failure is logged, not thrown, so construction always completes.
	 */
	public BluetoothScanner(Lev_ThisApplication app) {
		String parentTag = TAG;
		String tag = parentTag + " NEW: ";
		this.app = app;
		logger = this.app.dateTimeHelper;
		logger.log(tag);
		this.app.bluetoothScanner = this;
		try {
			if (this.app.prefs == null) {
				this.app.prefs = PreferenceManager.getDefaultSharedPreferences(this.app);
			}
			initAdapter();
		} catch (Exception e) {
			app.logError(tag, e, null);
		}
	}

	/**
	 * Runs on the scan looper after scanTimeoutMs. It stops and clears the timer first, so
	 * stopScanner then finds scanTimeout already null.
	 */
	public Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (scanTimeout != null) {
				scanTimeout.stop();
			}
			scanTimeout = null;
			stopScanner();
		}
	};

	public Runnable scanRunnable = new Runnable() {
		@Override
		public void run() {
			String tag = TAG + ".BluetoothScannerThreadRunnable.run: ";
			try {
				// The looper must be prepared before scanLeDevice and restartTimeout, because
				// restartTimeout builds a Handler bound to this thread's looper; Looper.loop below
				// then blocks until stopScanner quits it.
				Looper.prepare();
				scanLooper = Looper.myLooper();
				scanTimeoutMs = 12000;

				if (logDatabase == null) {
					logDatabase = app.logDatabase;
				}
				// A fresh list for each scan, so devices seen in an earlier scan are parsed and
				// stored again.
				deviceList = new ArrayList<BluetoothDevice>();
				logger.logPair(tag, "Turning BLE scanning ON");
				scanLeDevice(true);

				restartTimeout();

				Looper.loop();
			} catch (Exception e) {
				app.logError(tag, e, null);
			}
		}
	};

	/**
	 * Resolves the adapter, and on API 21+ also the LE scanner, into the application's fields. It
	 * returns true only when scanning can proceed: false below API 18, without the LE feature, or
	 * when the manager, the adapter or (on API 21+) the LE scanner is null. Exceptions are logged
	 * and give false. scanLeDevice calls it before each start or stop.
	 */
	public boolean initAdapter() {
		String parentTag = TAG;
		String tag = parentTag + ".getActiveBluetooth: ";
		boolean result = false;
		try {
			if (Build.VERSION.SDK_INT < 18) {
				logger.logPair(tag, "Bluetooth adapter requires API >= 18 JELLY_BEAN_MR2");
				return result;
			}

			if (!app.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				logger.logPair(tag, "ble_not_supported: hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false");
				return result;
			}

			// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
			// BluetoothAdapter through BluetoothManager.
			BluetoothManager bluetoothManager = (BluetoothManager) app.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				logger.logPair(tag, "ble_not_supported: bluetoothManager == null");
				return result;
			}
			app.bluetoothAdapter = bluetoothManager.getAdapter();
			if (app.bluetoothAdapter == null) {
				logger.logPair(tag, "ble_not_supported: LTA.mBluetoothAdapter == null");
				return result;
			}

			// API 18 to 20 scan through the adapter's startLeScan, so no LE scanner is needed
			// there.
			if (Build.VERSION.SDK_INT < 21) {
				logger.logPair(tag, "Using BluetoothAdapter");
				result = true;
				return result;
			}

			// The platform returns null here when Bluetooth is off, which this method reports as
			// false.
			app.bluetoothLeScanner = app.bluetoothAdapter.getBluetoothLeScanner();
			if (app.bluetoothLeScanner == null) {
				logger.logPair(tag, "ble_scanner_not_supported: LTA.mBluetoothLeScanner == null");
				return result;
			}

			logger.logPair(tag, "ble_scanner_is_supported: Using BluetoothLeScanner");
			result = true;
		} catch (Exception e) {
			app.logError(tag, e, null);
		}
		return result;
	}

	// ----------------------------------------------------------------------- //
	// Search for BlueMaestro device
	// ----------------------------------------------------------------------- //

	public static void addDeviceObject(BluetoothScanner scanner, BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Handles one scan result. It parses the raw record into AdvertisementData and drops
		// frames that BlueMaestroDevice.isValidFrame rejects. It then picks a display name, gets
		// or creates the registry device for the address and version, and makes sure a view
		// exists. On the first sighting in this scan it parses the advertisement and stores it as
		// JSON. Exceptions after the frame check are logged, not thrown.
		String parentTag = TAG;
		String tag = String.format(scanner.app.locale, "%s.addDeviceObject: ", parentTag);
		String text = "";
		// check whether the device is already in the list
		boolean foundDevice = false;
		// Checked before anything is added, so the flag reflects only sightings made earlier in
		// this scan.
		for(BluetoothDevice listDev : scanner.deviceList) {
			if(listDev.getAddress().equals(device.getAddress())) {
				foundDevice = true;
				break;
			}
		}

		String sname = "Unknown";
		AdvertisementData ad = null;
		try {
			ad = new AdvertisementData(scanRecord);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// filter all but the BlueMaestro devices
		if(!BlueMaestroDevice.isValidFrame(ad.data)) {
			text = String.format("Not a BlueMaestro Device: %s , getScannedName = %s , getName = %s , rssi = %d", device.getAddress(), ad.scannedName, device.getName(), rssi);
			return;
		}


		// we know that this is a BlueMaestro device now...
		try {
			sname = ad.scannedName;
			text = String.format("BlueMaestro Device: %s , getScannedName = %s , getName = %s , rssi = %d", device.getAddress(), sname, device.getName(), rssi);
			if(sname == "Unknown" || sname == null) {
				// Without an advertised name the adapter's device name is used, asked for again
				// once after a one-second sleep if it is still null.
				sname = device.getName();
				if(sname==null) {
					// the name may not be available yet, wait and ask again
					scanner.logger.sleep(1000);
					sname = device.getName();
				}
			}
			// The fourth byte of the frame is the version passed to createDevice; a device whose
			// adapter name equals the string checked below is forced to version 1.
			byte version = ad.data[3];
			if("Tempo Disc T".equals(device.getName())) {
				version = 1;
			}
			String foo = device.getName();
			DeviceRegistry deviceRegistry = DeviceRegistry.INSTANCE;
			BlueMaestroDevice dev = deviceRegistry.devicesByAddress.get(device.getAddress());
			// A cached device is replaced when its stored version differs from the frame's, so a
			// version change gets a new object; otherwise only its name is refreshed.
			if (dev == null || version != dev.version) {
				dev = deviceRegistry.createDevice(version, device);
			} else {
				// already loaded
				dev.name = device.getName();
				int bondState = device.getBondState();
			}

			// add a view for a device that has none yet
			if(deviceRegistry.findView(device.getAddress()) == null) {
				deviceRegistry.createView(scanner.app.getApplicationContext(), dev);
			}

			// filter devices from scan results
			if(foundDevice) {
				// that one's in the list
				device.getAddress();
			} else {
				device.getAddress();
				// Added before parsing, so a device whose advertisement fails to parse is not
				// tried again in this scan.
				scanner.deviceList.add(device);
				try {
					// The record is stamped with the logger's UTC millis and stored under the
					// device address.
					dev.parseAdvertisement(scanner.logger.nowUtcMillis(), rssi, sname, ad.data, ad.extra);
					String deviceData = dev.toJson();
					scanner.app.storeDevice(device.getAddress(), deviceData, ActionLog.DEVICE_KIND, ActionLog.DEVICE_STATE);
				} catch(ArrayIndexOutOfBoundsException aioobe) {
					// A frame too short for the parser is skipped without being stored.
					String msg = String.format(scanner.app.locale, "Device: %s (%s) Invalid BlueMaestro device", device.getAddress(), device.getName() );
				}
			}
		} catch(Exception e) {
			scanner.app.logError(tag, e, null);
		}
	}

	/**
	 * Hardware based Scanning Handling
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public final void  scanLeDevice(final boolean enable)
	{
		// Starts (enable true) or stops the scan on the path that fits the API level. API 21+ uses
		// BluetoothLeScanner with scanCallback, API 18 to 20 use the adapter's
		// startLeScan/stopLeScan with leScanCallback, and below that it only clears scanning.
		// Nothing happens when initAdapter fails; otherwise it ends by logging the list size and
		// the scanning state.
		String parentTag = TAG;
		String tag = parentTag + ".scanLeDevice: ";
		try {
			if (!initAdapter()) {
				logger.logPair(tag, "getActiveBluetooth() == false");
			} else {
				if (enable) {
					scanning = true;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						try {
							List<ScanFilter> filters1 = new ArrayList<ScanFilter>();
							byte[] mManufacturerData = new byte[0];
							ScanFilter.Builder builder = new ScanFilter.Builder();
							// Manufacturer id 307 with an empty data array makes the filter
							// compare only the id, so the platform drops advertisements without
							// that manufacturer id.
							builder.setManufacturerData(307, mManufacturerData);
							filters1.add(builder.build());
							final ScanSettings scanSettings;
							// The match mode, match count and callback type setters exist only
							// from API 23, so API 21 and 22 get balanced mode only. Both branches
							// use a report delay of 0, so each result is delivered as it arrives.
							if (Build.VERSION.SDK_INT >= 23) {
								ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
								scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
								scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
								scanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
								scanSettingsBuilder.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
								scanSettingsBuilder.setReportDelay(0);
								scanSettings = scanSettingsBuilder.build();
							} else {
								ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
								scanSettingsBuilder.setReportDelay(0);
								scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
								scanSettings = scanSettingsBuilder.build();
							}
							String scanModeStr = "SCAN_MODE_BALANCED + CALLBACK_TYPE_ALL_MATCHES + MATCH_MODE_AGGRESSIVE + MATCH_NUM_ONE_ADVERTISEMENT";
							logger.logPair(tag, "mBluetoothLeScanner.startScan(filters = setManufacturerData(0x0133), scanSettings = " + scanModeStr);
							// The scanner cached by initAdapter is fetched again if it has been
							// cleared; if it is still null, no scan starts and only a log line
							// records it.
							if (app.bluetoothLeScanner == null) {
								logger.logPair(tag, "(LTA.mBluetoothLeScanner == null) getBluetoothLeScanner()");
								app.bluetoothLeScanner = app.bluetoothAdapter.getBluetoothLeScanner();
							}
							if (app.bluetoothLeScanner == null) {
								logger.logPair(tag, "ble_scanner_not_supported: (LTA.mBluetoothLeScanner == null) Is bluetooth turned on?");
							} else {
								app.bluetoothLeScanner.startScan(filters1, scanSettings, scanCallback);
							}
						} catch (Exception e) {
							app.logError(tag, e, null);
						}
					} else {
						if (Build.VERSION.SDK_INT >= 18) {
							app.bluetoothAdapter.startLeScan(leScanCallback);
						} else {
							scanning = false;
						}
					}
				} else {
					scanning = false;
					if (Build.VERSION.SDK_INT >= 21) {
						// On API 21+ the LE scanner is non-null here, because initAdapter, which
						// just returned true, returns false when it is null.
						app.bluetoothLeScanner.stopScan(scanCallback);
					} else if (Build.VERSION.SDK_INT >= 18) {
						app.bluetoothAdapter.stopLeScan(leScanCallback);
					} else {
						scanning = false;
					}
				}
				if (deviceList == null) {
					logger.logPair(tag, "deviceList == null");
				}
				else {
					int activeBleScannersListSize = deviceList.size();
					logger.logPair(tag, String.format(app.locale, "deviceList.size() = %d", activeBleScannersListSize));
				}
				if (scanning) {
					logger.logPair(tag, "mScanning: BLE scanning is ON");
				} else {
					logger.logPair(tag, "mScanning: BLE scanning is OFF");
				}
			}
		} catch (Exception e) {
			app.logError(tag, e, null);
		}
	}

	/***
	 * Callback used for LE BT scanning before Android LP
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public BluetoothAdapter.LeScanCallback leScanCallback =
	        new BluetoothAdapter.LeScanCallback() {
	    @Override
	    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			String parentTag = TAG;
			String tag = String.format(app.locale, "%s.mLeScanCallback.onLeScan: ", parentTag);
			String text = "";
		    logger.logPair(tag, text);
	        // Pre-API 21 path: each report goes straight to addDeviceObject with the raw record.
	        addDeviceObject(BluetoothScanner.this, device, rssi, scanRecord);
	    }
	};

    /***
     * Callback used for Android LP versions and later
	 */
    @SuppressLint("NewApi")
    public ScanCallback scanCallback = new ScanCallback() {
	    @Override
	    public void onScanResult(final int callbackType, final ScanResult result) {
		    super.onScanResult(callbackType, result);
			String parentTag = TAG;
			String tag = String.format(app.locale, "%s.mScanCallback.onScanResult: ", parentTag);
			String text = "";
			logger.logPair(tag, text);
			    if (Build.VERSION.SDK_INT >= 21) {
				    // Passes the raw advertisement bytes, so both API paths share the parsing in
				    // addDeviceObject.
				    addDeviceObject(BluetoothScanner.this, result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
			    }
	    }

	    @Override
	    public void onBatchScanResults(final List<ScanResult> results) {
		    // Batched results are only logged and never reach addDeviceObject.
		    super.onBatchScanResults(results);
			String parentTag = TAG;
			String tag = String.format(app.locale, "%s.mScanCallback.onBatchScanResults: ", parentTag);
			String text = "";
			logger.logPair(tag, text);
	    }

	    @Override
	    public void onScanFailed(final int errorCode) {
			// The error code is only logged; the scanning flag is left unchanged and the timeout
			// still ends the cycle.
			super.onScanFailed(errorCode);
			String parentTag = TAG;
			String tag = String.format(app.locale, "%s.mScanCallback.onScanFailed: errorCode == %d", parentTag, errorCode);
			String text = "";
			logger.logPair(tag, text);
	    }
    };

	/**
	 * START/STOP BLE scanning...
	 */
	public void startScanner() {
		String parentTag = TAG;
		String tag = parentTag + ".BluetoothScannerStart: ";
		// Returns at once while an earlier start has not yet been matched by a stopScanner.
		if (started) {
			return;
		}
		String text = "starting BluetoothScanner";
		logger.log(text);
		started = true;
		stopping = false;

		{
			/* Keep the CPU awake while scanning */
			{
				String lockName = String.format("%s:BluetoothScannerWakeLock", app.getPackageName());
				String logText = String.format("%s newWakeLock %s", tag, lockName);
				logger.log(logText);
				// Stored on the monitor service so that stopScanner can release it. It is acquired
				// without a timeout, so it stays held until stopScanner runs.
				app.monitorService.bluetoothScannerWakeLock = app.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockName);
				app.monitorService.bluetoothScannerWakeLock.acquire();
			}

			/* Start scan by starting a thread with looper */
			scanStartTime = SystemClock.uptimeMillis();
			// A new thread is created for each start; the scan and its timeout both run on that
			// thread's looper.
			scanThread = new Thread(scanRunnable);
			scanThread.start();
		}
	}

	/**
	 * Stops the scan, cancels the timeout, quits the scan looper and releases the wake lock, then
	 * resets the flags so that startScanner can run again. The release and the flag reset sit
	 * after the try, so they still run when stopping the scan throws.
	 */
	public void stopScanner() {
		String parentTag = TAG;
		String tag = parentTag + ".BluetoothScannerStop: ";
		try {
			if (stopping) {
				return;
			}

			stopping = true;

			// turn off detecting the devices
			logger.logPair(tag, "Turning BLE scanning OFF");
			scanLeDevice(false);

			if (scanTimeout != null) {
				scanTimeout.stop();
			}
			scanTimeout = null;

			if (scanLooper != null) {
				scanLooper.quit();
			}
		} catch (Exception e) {
			app.logError(tag, e, null);
		}

		if (app.monitorService.bluetoothScannerWakeLock != null) {
			app.monitorService.bluetoothScannerWakeLock.release();
			logger.log(tag + "BluetoothScannerWakeLock.release()");
		} else {
			logger.log(tag + "BluetoothScannerWakeLock == null");
		}
		app.monitorService.bluetoothScannerWakeLock = null;

		stopping = false;
		started = false;
		scanThread = null;
	}

	/**
	 * Replaces any running timeout with a new RepeatTimer of scanTimeoutMs. new Handler() binds to
	 * the calling thread's looper, so the caller must have a prepared looper; scanRunnable calls
	 * it on the scan thread.
	 */
	public void restartTimeout() {
		String parentTag = TAG;
		String tag = parentTag + ".Restart_tmrBluetoothScannerTimeout: ";
		String arg1 = String.format(app.locale, "%d ms", scanTimeoutMs);
		logger.log(tag + arg1);
		if (scanTimeout != null) {
			scanTimeout.stop();
		}
		scanTimeout = null;
		scanTimeout = new RepeatTimer(new Handler(), timeoutRunnable, scanTimeoutMs);
		scanTimeout.start();
	}
}
