/*
 * Sends this device's registration, activation, heartbeat, unregistration, group, place, task,
 * purchase and log data to a server by calling named gateway functions, each with a comma
 * separated parameter string that usually begins with time-masked keys from
 * buildRegisterParameters. Two Runnables, commsTask and unregisterTask, run the pending
 * registration steps on their own threads, guarded by in-progress flags, and close the connection
 * when done. Each server call is preceded by a registration, connectivity or gateway check. The
 * answer's ReturnCode and ResultText come from the gateway's rs_out table and its rows from
 * rs_data, and results are stored in the application's event queue and shared preferences.
 * DbResult methods give null when the server may not be reached or an exception is caught, and a
 * code of -5 when the answer lacks a row.
 */
package app.ui.handlers;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.SystemClock;

import com.torrenia.mobility.levmobility.LevActivityFrag_Iab;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import app.data.table.DataTable;
import app.data.table.DatabaseConnection;
import app.log.ActionLog;
import app.log.DateTimeHelper;
import app.log.LogDatabase;

import java.util.Calendar;
import java.util.Locale;

/**
 * Builds on DatabaseConnection, whose settings, gatewayConnector, testGatewayConnection,
 * testDbConnection, closeConnection, lastTestTimeMs, toSqlLiteral and toSqlLiteralWithLimit it
 * uses. The pending flags, in-progress flags and result tables are plain public fields, read and
 * written both by callers and by the worker threads.
 */
public class DbOperations extends DatabaseConnection {


	/**
	 * Calls the DatabaseConnection constructor first, then takes the logger from
	 * app.dateTimeHelper. An exception while writing the start line goes to app.logException
	 * instead of being thrown, so construction does not fail on it.
	 */
	public DbOperations(ActionLog.Config config, Lev_ThisApplication app)  {
			super(config, app);
			// The prefix names the class by the same tag that logTag2 holds, so the start line
			// matches what every other method logs.
			String logTag_0 = String.format(app.locale, "new %s() SvrInstance: ", "Lev_DB_TMM");
			String version = "version 1.65 last modified 2017-02-21 12:45";
		try {
			this.app = app;
			this.log = app.dateTimeHelper;
			log.log(String.format(app.locale, "%s %s", logTag_0, version));

		} catch (Exception e) {
			app.logException(logTag_0, e, null);
		}
	}


	public Lev_ThisApplication app;

	/**
	 * service and self2 both refer to this same object, so service.closeConnection,
	 * self2.testGatewayConnection and service.self2.gatewayConnector all act on this instance's
	 * inherited state.
	 */
	public DbOperations service = this;
	public DbOperations self2 = this;

	public DateTimeHelper log;

	public String logTag2 = "Lev_DB_TMM";
	/**
	 * commsTask reads and clears unregisterPending, savePending and activatePending, and runs
	 * their steps in the order unregister, save, activate; unregisterTask reads
	 * saveUnregisterPending. A flag is cleared only when its step is reached, so a step skipped by
	 * an earlier failure stays pending.
	 */
	public boolean activatePending = false;
	public boolean savePending = false;
	public boolean unregisterPending = false;
	public boolean saveUnregisterPending = false;
	/**
	 * When true, the next isOkToTalkToServer call skips its registration, TMM_ID and licence
	 * checks; that call then sets it back to false, so one setting covers one call.
	 */
	public boolean skipCheck = false;

	/**
	 * Set while unregisterTask runs; startUnregisterThread and the task itself both test it before
	 * doing any work.
	 */
	public boolean unregisterInProgress = false;
    /**
     * Runs on a thread from startUnregisterThread. It sends the unregistered-device record only
     * when saveUnregisterPending is set, clearing the flag first so a later start does not send it
     * again, and always closes the connection before dropping its in-progress mark.
     */
    public Runnable unregisterTask = new Runnable() {
        @Override
        public void run() {
            final String logTag_0 = String.format(app.locale, "%s.Runnable_DB_TMM_unreg_run: ", logTag2);
            // Returns at once when another run is still active; the flag is dropped only in
            // finally, after the connection is closed.
            if (unregisterInProgress) {
                log.log(logTag_0.concat("DB_tmm_unreg_Comms_InProgress already true, return"));
                return;
            }
            unregisterInProgress = true;
            try {
                log.log(logTag_0.concat("Try"));
                if (saveUnregisterPending) {
                	saveUnregisterPending = false;
                    log.log(logTag_0.concat("requestTMM_SaveUnregisteredDeviceApp"));
                    service.saveUnregisteredDeviceApp();
                }
            } catch (Exception e) {
                app.logException(logTag_0, e, null);
            } finally {
                log.log(logTag_0.concat("finally"));
                service.closeConnection(logTag_0);

                unregisterInProgress = false;
            }
        }
    };

	/**
	 * volatile, so the unlocked test in startCommsThread sees the value written by the worker
	 * thread.
	 */
	public volatile boolean commsInProgress = false;

	/**
	 * Worker for the registration steps, started by startCommsThread. The pending flags decide
	 * which of unregisterDeviceApp, saveRegisterDeviceApp and activateDeviceApp run; once the
	 * in-progress mark is set, every exit closes the connection, runs doneCallback and clears the
	 * mark.
	 */
	public Runnable commsTask = new Runnable() {
		public void run() {
			final String logTag_0 = String.format(app.locale, "%s.Runnable_DB_TMM_run: ", logTag2);
			// The test and the set happen together under the lock on this object, so of two
			// threads started close together only one goes on; the other logs and returns without
			// touching any pending flag.
			synchronized (DbOperations.this) {
				if (commsInProgress) {
					log.log(logTag_0.concat("DB_tmm_Comms_InProgress already true, return"));
					return;
				}
				commsInProgress = true;
			}
			try {
				log.log(logTag_0.concat("Try"));
				// A null or negative result from unregister or save returns at once; finally still
				// runs, but the later steps' flags stay set for the next run. For example, a
				// failed unregister leaves savePending true.
				if (unregisterPending) {
					unregisterPending = false;
					log.log(logTag_0.concat("requestTMM_UnregisterDeviceApp"));
					DbResult dbResult = service.unregisterDeviceApp();
					if (dbResult == null || dbResult.returnCode < 0) return;
				}

				if (savePending) {
					savePending = false;
					log.log(logTag_0.concat("requestTMM_SaveRegisterDeviceApp"));
					DbResult dbResult = service.saveRegisterDeviceApp();
					if (dbResult == null || dbResult.returnCode < 0) return;
				}

				if (activatePending) {
					activatePending = false;
					log.log(logTag_0.concat("requestTMM_ActivateDeviceApp"));
					// The activation result is not checked, since no step follows it.
					service.activateDeviceApp();
				}
			} catch (Exception e) {
				app.logException(logTag_0, e, null);
			} finally {
				// Runs on every exit after the mark was set, including the early returns above.
				// The callback runs on this worker thread and before commsInProgress is cleared,
				// so a callback that calls startCommsThread finds the run still in progress and
				// starts no new thread.
				log.log(logTag_0.concat("finally"));
				service.closeConnection(logTag_0);
				if (doneCallback != null) {
					doneCallback.run();
				}
				commsInProgress = false;
			}
		}
	};

	/**
	 * One shared field: startCommsThread overwrites it even while a task is running, so the
	 * running task invokes the newest callback.
	 */
	public Runnable doneCallback;

	/**
	 * Stores the callback, then starts commsTask on a new thread unless a run is marked in
	 * progress; in that case only a log line is written.
	 */
	public void startCommsThread(Runnable doneCallback_0) {
		final String logTag_0 = String.format(app.locale, "%s.startnewThread_DB_TMM: ", logTag2);
		doneCallback = doneCallback_0;

		// This test is outside the lock; if two calls pass it together, commsTask's own
		// synchronized test lets only one of the threads go on.
		if (!commsInProgress) {
			log.log(logTag_0.concat("requestTMM_UnregisterDeviceApp Runnable_DB_TMM DB_tmm_Comms_InProgress == false"));
			new Thread(commsTask).start();
		} else {
			log.log(logTag_0.concat("requestTMM_UnregisterDeviceApp Runnable_DB_TMM DB_tmm_Comms_InProgress == true"));
		}
	}

	/**
	 * Starts unregisterTask on a new thread unless unregisterInProgress is set; callers set
	 * saveUnregisterPending first, or the task does nothing but close the connection.
	 */
	public void startUnregisterThread() {
		final String logTag_0 = String.format(app.locale, "%s.startnewThread_DB_TMM_unreg: ", logTag2);
		if (!unregisterInProgress) {
			log.log(logTag_0.concat("requestTMM_UnregisterDeviceApp Runnable_DB_TMM DB_tmm_unreg_Comms_InProgress == false"));
			new Thread(unregisterTask).start();
		} else {
			log.log(logTag_0.concat("requestTMM_UnregisterDeviceApp Runnable_DB_TMM DB_tmm_unreg_Comms_InProgress == true"));
		}
	}


	/**
	 * Asks the server to unregister this device through tmm_unregisterdeviceapp, passing only the
	 * five masked keys and the masking time. Gives null when isOkToTalkToServer refuses or an
	 * exception is caught; otherwise a DbResult whose code stays -5 unless rs_out has a row.
	 */
	public DbResult unregisterDeviceApp() {
		final String logTag_0 = logTag2.concat(".DB_TMM_UnregisterDeviceApp: ");
		String sql = "";
		DbResult dbResult = null;
		StringBuilder result = new StringBuilder("");
		String param = "";
		try {
			// The gateway setting is also the testGateway argument, so gateway setups test the
			// gateway and others test the database connection.
			if (!service.isOkToTalkToServer(logTag_0, settings.connectionOptions.useGateway)) {
				return dbResult;
			}

			int resultCode = -5;
			String resultText = "Invalid result";
			if (settings.connectionOptions.useGateway) {
				long d1 = log.nowAdjusted().getTime();
				// param is formatTimestamp(d1), the five masked values, then d1 itself in plain
				// digits; the same d1 masks the keys, so the masks change with every call.
				result.append(formatTimestamp(d1)).append(", ").append(d1);
				param = result.toString();

				// This SELECT text is only logged and passed to logException on failure; the call
				// below sends just the function name and param.
				sql = String.format(app.locale, "SELECT * FROM %s ( 'rs_out', 'rs_data', %s )", "tmm_unregisterdeviceapp", param);
				log.log(String.format(app.locale, "%s sql=%s", logTag_0, sql));

				GatewayConnector gwc = service.self2.gatewayConnector;
				gwc.executeFunction("tmm_unregisterdeviceapp", param);
				if (null != gwc.dataResult)
					log.log(String.format(app.locale, "%s dt_rs_data is not null", logTag_0));
				else
					log.log(String.format(app.locale, "%s dt_rs_data is null", logTag_0));

				if (null != gwc.outResult) {
					int numCol = gwc.outResult.metaData.getColumnCount();

					log.log(String.format(app.locale, "%s dt_rs_out.schema.getColumnCount()=%d", logTag_0, numCol));

					int numRows = gwc.outResult.rowSet.getNumberRows();
					log.log(String.format(app.locale, "%s dt_rs_out.cdrs.getNumberRows()=%d", logTag_0, numRows));

					// Any returned row ends the local registration through clearRegistration,
					// whatever ReturnCode says; ResultText is also copied into the event queue.
					if (numRows >= 1) {
						resultCode = gwc.outResult.getIntByName("ReturnCode");
						resultText = gwc.outResult.getStringByName("ResultText");
						app.eventQueue.resultText = resultText;

						String.format(app.locale, "%s ReturnCode=%d ResultText=%s",
								logTag_0, resultCode, resultText);

						app.eventQueue.clearRegistration();
					} else
						log.log(String.format(app.locale, "%s dt_rs_out wrong number of rows %d", logTag_0, numRows));
				} else
					log.log(String.format(app.locale, "%s dt_rs_out is null", logTag_0));
			}
			// Also reached when the gateway is off, which gives the defaults -5 and "Invalid
			// result".
			dbResult = new DbResult(resultCode, resultText);

		} catch (Exception e) {
			app.logException(logTag_0, e, sql);
		}
		return dbResult;
	}

	/**
	 * Registers this device through tmm_saveregisterdeviceapp_build130 and, on a non-negative
	 * code, stores the keys, licence, session and settings the server returns. Gives null when
	 * there is no network (with connection checks on), when the gateway test fails or on an
	 * exception; otherwise a DbResult, with -5 when the gateway is off or rs_out has no row.
	 */
	public DbResult saveRegisterDeviceApp() {
		final String logTag_0 = logTag2.concat(".DB_TMM_SaveRegisterDeviceApp: ");
		log.log(logTag_0.concat("ADUID: AppDeviceUniqueID = ").concat(app.deviceInfo.appDeviceUniqueId));
		StringBuilder result = new StringBuilder("");
		String param = "";
		DbResult dbResult = null;
		try {
			// The network test refuses only while netState.checkConnection is on; with it off the
			// method goes on even without a connection.
			if (!app.connectivity.isConnected(app.getAppContext()) && app.netState.checkConnection) {
				String s = logTag_0.concat("No Internet Connection");
				app.showWarning(logTag_0, s);
				return dbResult;
			}
			if (settings.connectionOptions.useGateway) {
				if (!self2.testGatewayConnection(logTag_0)) {
					// the registration's error line tells the user
					app.eventQueue.resultText = app.getString(R.string.toast_problem_network);
					// A null result makes commsTask stop before activation.
					return dbResult;
				}
			}
				int resultCode;
				String resultText;
				if (settings.connectionOptions.useGateway) {
					long d1 = log.nowAdjusted().getTime();
					// The first eight values are the full masked set built from regParamKeyB: the
					// five common values plus regKeyAnid, regKeyB and the second hash of
					// regParamKeyB.
					result.append(buildRegisterParameters(d1,
							app.eventQueue.regParamKeyB, true)).append(", ");

					// Two different hashes of the entered PIN, each masked with d1 like the keys;
					// only the masked numbers go into param, and the log lines print asterisks
					// instead of the PIN.
					long newRegUserKey = app.eventQueue.keyHash1(app.eventQueue.pinCode);
					log.log(String.format(app.locale, "%s LTA.TMM.newPinCode=%s newRegUserKey=%d", logTag_0,
							"****", newRegUserKey));

					result.append(mixUserKey(newRegUserKey, d1)).append(", ");

					long newRegUserKey2 = app.eventQueue.keyHash2(app.eventQueue.pinCode);
					log.log(String.format(app.locale, "%s LTA.TMM.newPinCode=%s newRegUserKey2=%d", logTag_0,
							"****", newRegUserKey2));

					result.append(mixUserKey(newRegUserKey2, d1)).append(", ");

					// Device info is refreshed before any of its fields go into param below.
					app.deviceInfo.refreshInfo();
					result.append(toSqlLiteral(app.userId)).append(", ");

					result.append(toSqlLiteral(app.eventQueue.lastLoginTime)).append(", ");

					result.append(toSqlLiteralWithLimit(app.deviceInfo.deviceName, 40)).append(", ");

					// newline separated settings block
					StringBuilder appStore = new StringBuilder("");
					// Twelve values, one per line: the label cut to 16 characters by log.truncate,
					// the GPS, SOS and SMS switches as 1 or 0, a constant 0, extraInfo, the
					// sharing switch as 1 or 0, the PIN, country, language, serial number and the
					// app-device unique id. The block travels as one literal, so this order is
					// part of what the function receives.
					appStore.append(log.truncate(app.deviceInfo.deviceLabel, 16)).append("\n")
							.append(app.eventQueue.gpsEnabled ? "1" : "0").append("\n")
							.append(app.eventQueue.sosEnabled ? "1" : "0").append("\n")
							.append(app.eventQueue.smsEnabled ? "1" : "0").append("\n")
							.append("0").append("\n")
							.append(app.extraInfo).append("\n")
							.append(!app.eventQueue.sharingEnabled?"0":"1").append("\n")
							.append(app.eventQueue.pinCode).append("\n")
							.append(app.prefCountry).append("\n")
							.append(app.prefLanguage).append("\n")
							.append(app.deviceInfo.serialNumber).append("\n")
					.append(app.deviceInfo.appDeviceUniqueId);

					result.append(toSqlLiteral(appStore.toString())).append(", ");

					result.append(toSqlLiteralWithLimit(app.deviceInfo.levDeviceId, 20)).append(", ");

					result.append(toSqlLiteralWithLimit(Build.MANUFACTURER, 20)).append(", ");

					result.append(toSqlLiteralWithLimit(app.eventQueue.deviceManufacturer, 20)).append(", ");
					result.append(toSqlLiteralWithLimit(Build.BRAND, 20)).append(", ");

					result.append(toSqlLiteralWithLimit(Build.MODEL, 100)).append(", ");

					result.append(toSqlLiteralWithLimit(app.deviceInfo.hardwareA, 20)).append(", ");
					result.append(toSqlLiteralWithLimit(app.deviceInfo.hardwareB, 20)).append(", ");
					result.append(toSqlLiteralWithLimit(app.deviceInfo.hardwareC, 20)).append(", ");

					// The SDK level as digits, with " ROOTED" appended when app.autoStart is set;
					// for example SDK 25 with autoStart set gives "25 ROOTED", without it "25".
					String platForm = String.format(app.locale, "%d%s",
							Build.VERSION.SDK_INT, app.autoStart ? " ROOTED" : "");
					result.append(toSqlLiteralWithLimit(platForm, 30)).append(", ");
					result.append(toSqlLiteralWithLimit(Build.BOOTLOADER, 20)).append(", ");

					result.append(toSqlLiteralWithLimit(Build.ID, 50)).append(", ");

					result.append(toSqlLiteralWithLimit(Build.getRadioVersion(), 50))
							.append(", ");

					result.append(toSqlLiteralWithLimit(Build.FINGERPRINT, 100)).append(", ");
					result.append(toSqlLiteralWithLimit(Build.VERSION.INCREMENTAL, 10))
							.append(", ");

					// Unlike the other calls, d1 does not follow the masked keys here but closes
					// the list, after every device field.
					result.append(d1);
					param = result.toString();

					GatewayConnector gwc = service.self2.gatewayConnector;
					String proc_0 = "tmm_saveregisterdeviceapp_build130";


					gwc.executeFunction(proc_0, param);
					if (null != gwc.dataResult)
						log.log(String.format(app.locale, "%s dt_rs_data is not null", logTag_0));
					else
						log.log(String.format(app.locale, "%s dt_rs_data is null", logTag_0));

					if (null != gwc.outResult) {
						int numCol = gwc.outResult.metaData.getColumnCount();

						log.log(String.format(app.locale, "%s dt_rs_out.schema.getColumnCount()=%d", logTag_0, numCol));

						int numRows = gwc.outResult.rowSet.getNumberRows();
						log.log(String.format(app.locale, "%s dt_rs_out.cdrs.getNumberRows()=%d", logTag_0, numRows));

						// A reply with at least one row is read from its first values by column
						// name; fewer rows, or no rs_out at all, fall to the -5 branches below and
						// leave the registration flags unchanged.
						if (numRows >= 1) {
							resultCode = gwc.outResult.getIntByName("ReturnCode");
							resultText = gwc.outResult.getStringByName("ResultText");
							app.eventQueue.resultText = resultText;
							String licenseExpires = gwc.outResult.getStringByName("LicenseExpires");
							String licenseType = gwc.outResult.getStringByName("LicenseType");
							int appMode = gwc.outResult.getIntByName("AppMode");
							int regEnabled = gwc.outResult.getIntByName("RegEnabled");
							long tmmHeartbeatRefreshSecs = gwc.outResult.getLongByName("TMMHBRefresh");
							int groupCount = gwc.outResult.getIntByName("GroupCount");
							long eRegKey = gwc.outResult.getLongByName("eRegKey");
							long eRegKey2 = gwc.outResult.getLongByName("eRegKey2");

							long eTMM_ID = gwc.outResult.getLongByName("eTMM_ID");

							// Each returned key is XORed with the same d1 mask the outgoing keys
							// used, and the mask undoes itself: key 5 masked with time 4 is 5 ^ 2
							// ^ 262144 = 262151, and 262151 ^ 2 ^ 262144 gives 5 again.
							long inRegWifiKey = mixRegKey(eRegKey, d1);
							long inRegAnidKey = mixRegKey(eRegKey2, d1);
							// mixIntKey keeps only the low 32 bits, so the TMM_ID shown is an int.
							int inTmmId = mixIntKey(eTMM_ID, d1);

							String s = String.format(app.locale, "%s ReturnCode=%d ResultText=%s LicenseExpires=%s LicenseType=%s"
											+ " AppMode=%d RegEnabled=%d eRegKey=%d eRegKey2=%d eTMM_ID=%d",
									logTag_0, resultCode, resultText, licenseExpires, licenseType, appMode, regEnabled,
									eRegKey, eRegKey2, eTMM_ID);
							log.log(s);

							// A non-negative code marks the device registered and stores both
							// unmasked keys, the licence with the refresh interval turned from
							// seconds into milliseconds (300 s becomes 300000 ms), a session
							// starting now, the user settings, the SOS and GPS switches and the
							// group count.
							if (resultCode >= 0) {
								app.eventQueue.registrationPending = false;
								app.eventQueue.registered = true;
								app.eventQueue.regKeyWifi = inRegWifiKey;
								app.eventQueue.regKeyAnid = inRegAnidKey;
								app.eventQueue.setLicense(inRegAnidKey, licenseExpires, licenseType, appMode, regEnabled,
										tmmHeartbeatRefreshSecs*1000L);
								app.eventQueue.saveRegKey(app.eventQueue.regKeyB, true, false);
								app.eventQueue.setTmmIdText(String.format(app.locale, "%d", inTmmId));

								app.eventQueue.sessionStartMs = log.nowUtcMillis();
								app.eventQueue.pendingSave = true;
								app.eventQueue.setSession(true, app.eventQueue.sessionStartMs);

								app.eventQueue.setUserSettings(app.eventQueue.pinCode, app.eventQueue.smsEnabled, app.eventQueue.sharingEnabled);

								app.eventQueue.setGpsEnabled(app.eventQueue.gpsEnabled);
								app.setSosEnabled(app.eventQueue.sosEnabled);
								app.eventQueue.setGroupCount(groupCount);

								// Name, label, device id and both keys are saved to preferences;
								// commit writes them before returning, so they are on disk before
								// commsTask goes on to activation.
								SharedPreferences.Editor editor = app.prefs.edit();
								editor.putString("DeviceName", app.deviceInfo.deviceName);
								editor.putString("DeviceLabel", app.deviceInfo.deviceLabel);
								editor.putString("LevDeviceID", app.deviceInfo.levDeviceId);
								editor.putLong("RegKeyWIFI", app.eventQueue.regKeyWifi);
								editor.putLong("RegKeyANID", app.eventQueue.regKeyAnid);
								editor.commit();
							} else {
								// A negative code clears both registration flags, so later
								// isOkToTalkToServer checks refuse until the device registers
								// again.
								app.eventQueue.registrationPending = false;
								app.eventQueue.registered = false;
							}
						} else {
							log.log(String.format(app.locale, "%s dt_rs_out wrong number of rows %d", logTag_0, numRows));
							resultCode = -5;
							resultText = "Invalid result";
						}
					} else {
						log.log(String.format(app.locale, "%s dt_rs_out is null", logTag_0));
						resultCode = -5;
						resultText = "Invalid result";
					}
				} else {
					resultCode = -5;
					resultText = "Invalid result";
				}
				// Reached on every path that neither returned early nor threw; an exception leaves
				// dbResult null.
				dbResult = new DbResult(resultCode, resultText);

		} catch (Exception e) {
			app.logException(logTag_0, e, "");
		}
		return dbResult;
	}

	/**
	 * Activates the registered device through tmm_activatedeviceapp_build112, sending the SOS
	 * switch and state, several app values and the build fields, and on success marks the event
	 * queue activated and stores the product list and group count. Gives null on no network, a
	 * failed gateway test or an exception.
	 */
	public DbResult activateDeviceApp() {
		final String logTag_0 = logTag2.concat(".DB_TMM_ActivateDeviceApp: ");
		log.log(logTag_0.concat("ADUID: AppDeviceUniqueID = ").concat(app.deviceInfo.appDeviceUniqueId));
		StringBuilder result = new StringBuilder("");
		String param = "";
		DbResult rsOut = null;
		try {
			// Same network test as saveRegisterDeviceApp, but reported through reportWarning; a
			// failed gateway test returns null without setting any result text.
			if (!app.connectivity.isConnected(app.getAppContext()) && app.netState.checkConnection) {
				String s = logTag_0.concat("No Internet Connection");
				app.reportWarning(logTag_0, s, null, null);
				return rsOut;
			}
			if (settings.connectionOptions.useGateway) {
				if (!self2.testGatewayConnection(logTag_0)) {
					return rsOut;
				}
			}

			int resultCode;
			String resultText = "Invalid result";
			if (settings.connectionOptions.useGateway) {
				long d1 = log.nowAdjusted().getTime();
				// param layout: the five masked keys, d1, the SOS switch, the SOS state, the
				// stored terms, unit, mode and margin values, six activation counters, then the
				// same build and platform fields the registration sends, with no separator after
				// the last one.
				result.append(formatTimestamp(d1)).append(", ").append(d1).append(", ");
				// The SOS switch goes as the text "1" or "0", with null as the limit.
				result.append(toSqlLiteralWithLimit(app.eventQueue.sosEnabled ? "1" : "0", null));
				result.append(", ");
				log.log(String.format(app.locale, "%s LTA.TMM.SOS=%s", logTag_0, app.eventQueue.sosState));
				result.append(toSqlLiteral(app.eventQueue.sosState)).append(", ");
				result.append(toSqlLiteral(app.lastTermsOfService)).append(", ");
				result.append(toSqlLiteral(app.distanceUnit)).append(", ");
				result.append(toSqlLiteral(app.displayMode)).append(", ");
				result.append(toSqlLiteral(app.rightMargin)).append(", ");
				result.append(toSqlLiteral(app.activationStat1)).append(", ");
				result.append(toSqlLiteral(app.activationStat2)).append(", ");
				result.append(toSqlLiteral(app.activationStat3)).append(", ");
				result.append(toSqlLiteral(app.activationStat4)).append(", ");
				result.append(toSqlLiteral(app.activationStat5)).append(", ");
				result.append(toSqlLiteral(app.activationStat6)).append(", ");
				result.append(toSqlLiteralWithLimit(Build.MANUFACTURER, 20)).append(", ");
				result.append(toSqlLiteralWithLimit(Build.BRAND, 20)).append(", ");
				result.append(toSqlLiteralWithLimit(Build.MODEL, 100)).append(", ");
				String platForm = String.format(app.locale, "%d%s",
						Build.VERSION.SDK_INT, app.autoStart ? " ROOTED" : "");
				result.append(toSqlLiteralWithLimit(platForm, 30)).append(", ");
				result.append(toSqlLiteralWithLimit(Build.BOOTLOADER, 20)).append(", ");
				result.append(toSqlLiteralWithLimit(Build.ID, 50)).append(", ");
				result.append(toSqlLiteralWithLimit(Build.getRadioVersion(), 50)).append(", ");
				result.append(toSqlLiteralWithLimit(Build.FINGERPRINT, 100)).append(", ");
				result.append(toSqlLiteralWithLimit(Build.VERSION.INCREMENTAL, 10));
				param = result.toString();
				String proc_0 = "tmm_activatedeviceapp_build112";
				GatewayConnector gwc = service.self2.gatewayConnector;


				gwc.executeFunction(proc_0, param);
				if (null != gwc.dataResult)
					log.log(String.format(app.locale, "%s dt_rs_data is not null", logTag_0));
				else
					log.log(String.format(app.locale, "%s dt_rs_data is null", logTag_0));

				if (null != gwc.outResult) {
					int numCol = gwc.outResult.metaData.getColumnCount();

					log.log(String.format(app.locale, "%s dt_rs_out.schema.getColumnCount()=%d", logTag_0, numCol));

					int numRows = gwc.outResult.rowSet.getNumberRows();
					log.log(String.format(app.locale, "%s dt_rs_out.cdrs.getNumberRows()=%d", logTag_0, numRows));

					if (numRows >= 1) {
						resultCode = gwc.outResult.getIntByName("ReturnCode");
						resultText = gwc.outResult.getStringByName("ResultText");
						app.eventQueue.resultText = resultText;
						// The terms-of-service and privacy-policy numbers from the server are kept
						// in app fields and saved to preferences under the same names in one
						// commit, whatever ReturnCode says.
						int tOS = gwc.outResult.getIntByName("LastTermsOfService");
						int PP = gwc.outResult.getIntByName("LastPrivacyPolicy");
						app.lastTermsOfService = tOS;
						app.distanceUnit = PP;
						app.prefs.edit().putInt("LastTermsOfService", tOS).
								putInt("LastPrivacyPolicy", PP).commit();

						log.log(String.format("%s LastTermsOfService = %d tbLastTermsOfService = %d",
								logTag_0, app.lastTermsOfService, app.displayMode));

						log.log(String.format("%s LastPrivacyPolicy = %d tbLastPrivacyPolicy = %d",
								logTag_0, app.distanceUnit, app.rightMargin));

						String.format(app.locale, "%s ReturnCode=%d ResultText=%s",
								logTag_0, resultCode, resultText);

						// A non-negative code marks the device activated, reapplies the SOS
						// switch, stores the trimmed IAB product list and the group count.
						if (resultCode >= 0) {
							app.eventQueue.activated = true;
							app.setSosEnabled(app.eventQueue.sosEnabled);

							String iabProducts = gwc.outResult.getStringByName("IAB_Products").trim();
							app.eventQueue.setIabProducts(iabProducts);

							int groupCount = gwc.outResult.getIntByName("GroupCount");
							app.eventQueue.setGroupCount(groupCount);

						} else {
							// A negative code clears both registration flags, so the device counts
							// as unregistered until it registers again.
							app.eventQueue.registrationPending = false;
							app.eventQueue.registered = false;
						}
					} else {
						log.log(String.format(app.locale, "%s dt_rs_out wrong number of rows %d", logTag_0, numRows));
						resultCode = -5;
					}
				} else {
					log.log(String.format(app.locale, "%s dt_rs_out is null", logTag_0));
					resultCode = -5;
				}
			} else {
				resultCode = -5;
			}
			rsOut = new DbResult(resultCode, resultText);

		} catch (Exception e) {
			app.logException(logTag_0, e, "");
			// Any exception gives null, even when some event-queue fields were already set above.
			rsOut = null;
		}
		return rsOut;
	}

	/**
	 * Sends the periodic status record through tmm_heartbeat_build117 and applies the reply. Gives
	 * false only when isOkToTalkToServer refuses or an exception is caught; a reply without rows,
	 * a missing rs_out, a negative ReturnCode or a disabled gateway still give true.
	 */
	public boolean sendHeartbeat() {
		final String logTag_0 = logTag2.concat(".DB_TMM_Heartbeat: ");
		StringBuilder sb = new StringBuilder("");
		boolean heartbeatResult;
		try {
			// Taken before the server check, so the duration in the closing log line covers the
			// check and the call.
			self2.lastTestTimeMs = SystemClock.uptimeMillis();

			if (!service.isOkToTalkToServer(logTag_0, settings.connectionOptions.useGateway)) {
				heartbeatResult = false;
			} else {

			if (settings.connectionOptions.useGateway) {
				// epochMs, sysMs and utc_d1 are only logged, to compare the clock readings with
				// dateDiffMs; only d1 goes into param.
				long epochMs = Calendar.getInstance().getTimeInMillis();
				long sysMs = System.currentTimeMillis();

				long utc_d1 = log.nowUtcTimestamp().getTime();
				long d1 = log.nowAdjusted().getTime();
				log.log(String.format(app.locale, "%s Epochms = %d %s", logTag_0, epochMs, log.formatUtc(epochMs, "yyyy-MM-dd HH:mm:ss.SSS z")));
				log.log(String.format(app.locale, "%s SystemEpochms = %d %s", logTag_0, sysMs, log.formatUtc(sysMs, "yyyy-MM-dd HH:mm:ss.SSS z")));
				log.log(String.format(app.locale, "%s dbDateDiffms = %d", logTag_0, log.dateDiffMs));

				log.log(String.format(app.locale, "%s UTCTime_ms = %d %s", logTag_0, utc_d1, log.formatUtc(utc_d1, "yyyy-MM-dd HH:mm:ss.SSS z")));
				log.log(String.format(app.locale, "%s Time_ms = %d %s", logTag_0, d1, log.formatUtc(d1, "yyyy-MM-dd HH:mm:ss.SSS z")));

				// param layout: five masked keys, d1, network state, battery percent, Wi-Fi SSID
				// and signal, the info block or an empty literal, sosMs, the locale and time zone
				// text, the pending count and the SOS state.
				sb.append(formatTimestamp(d1)).append(", ").append(d1).append(", ");

				sb.append(toSqlLiteral(app.deviceInfo.network.networkState)).append(", ");
				sb.append(toSqlLiteral(app.deviceInfo.batteryInfo.percent)).append(", ");

				sb.append(toSqlLiteral(app.deviceInfo.wifi.wifiSsid)).append(", ");
				sb.append(toSqlLiteral(app.deviceInfo.wifi.wifiSignal)).append(", ");

				// the app info block is only sent until the first successful heartbeat
				if (!app.heartbeatSent) {
					// Ten lines, each ending in a space and a newline: the local ISO time of d1,
					// versionCode, a "Version 1.<code> : <name>" line, the raw last alert, place
					// and task values, the alert and place times as ISO local text, and the task
					// value through formatSingleUnit and formatFullDuration.
					StringBuilder asb = new StringBuilder("");
					asb.append(log.formatIsoLocal(d1)).append(" \n");
					asb.append(String.format(app.locale, "%d", app.versionCode)).append(" \n");
					asb.append(String.format(app.locale, "Version 1.%d : %s", app.versionCode, app.versionName)).append(" \n");
					asb.append(String.format(app.locale, "%d", app.eventQueue.lastAlertMs)).append(" \n");
					asb.append(String.format(app.locale, "%d", app.eventQueue.lastPlaceMs)).append(" \n");
					asb.append(String.format(app.locale, "%d", app.eventQueue.lastTaskMs)).append(" \n");
					asb.append(log.formatIsoLocal(app.eventQueue.lastAlertMs)).append(" \n");
					asb.append(log.formatIsoLocal(app.eventQueue.lastPlaceMs)).append(" \n");
					asb.append(log.formatSingleUnit(app.eventQueue.lastTaskMs)).append(" \n");
					asb.append(log.formatFullDuration(app.eventQueue.lastTaskMs)).append(" \n");
					log.log(String.format(app.locale, "%s PSQL(asb.toString())=%s", logTag_0, toSqlLiteral(asb.toString())));
					sb.append(toSqlLiteral(asb.toString())).append(", ");
				} else {
					// After the first success this slot still holds an empty literal, keeping
					// every later parameter in its place.
					sb.append("''").append(", ");
				}

				sb.append(toSqlLiteral(app.eventQueue.sosMs)).append(", ");

				// The time zone is set up on first use, because its display name is read just
				// below.
				if (app.timeZone == null) app.initTimeZone(app);
				// Language and country joined by a hyphen, then a newline and the time zone's
				// display name.
				sb.append(toSqlLiteral(String.format(app.locale, "%s-%s\n%s", app.prefLanguage, app.prefCountry,
						app.timeZone.getDisplayName()))).append(", ");
				sb.append(toSqlLiteral(app.eventQueue.pendingCount)).append(", ");
				log.log(String.format(app.locale, "%s LTA.TMM.SOS=%s", logTag_0, app.eventQueue.sosState));
				sb.append(toSqlLiteral(app.eventQueue.sosState));

				String param = sb.toString();

				String proc_0 = "tmm_heartbeat_build117";


				GatewayConnector gwc = service.self2.gatewayConnector;

				gwc.executeFunction(proc_0, param);
				if (null != gwc.dataResult)
					log.log(String.format(app.locale, "%s dt_rs_data is not null", logTag_0));
				else
					log.log(String.format(app.locale, "%s dt_rs_data is null", logTag_0));

				if (null != gwc.outResult) {
					int numCol = gwc.outResult.metaData.getColumnCount();

					log.log(String.format(app.locale, "%s dt_rs_out.schema.getColumnCount()=%d", logTag_0, numCol));

					int numRows = gwc.outResult.rowSet.getNumberRows();
					log.log(String.format(app.locale, "%s dt_rs_out.cdrs.getNumberRows()=%d", logTag_0, numRows));

					if (numRows >= 1) {
						int resultCode = gwc.outResult.getIntByName("ReturnCode");
						String resultText = gwc.outResult.getStringByName("ResultText");
						// Only a non-negative code reads the licence, build, timeout, start URL
						// and last-update values; the other branch clears the registration.
						if (resultCode >= 0) {
							String licenseExpires = gwc.outResult.getStringByName("LicenseExpires");
							String licenseType = gwc.outResult.getStringByName("LicenseType");
							int appMode = gwc.outResult.getIntByName("AppMode");
							int regEnabled = gwc.outResult.getIntByName("RegEnabled");
							long tmmHeartbeatRefreshSecs = gwc.outResult.getIntByName("TMMHBRefresh");
							String lastUpdates = gwc.outResult.getStringByName("LastUpdates");
							int minAppBuild = gwc.outResult.getIntByName("MinAppBuild");
							int latestAppBuild = gwc.outResult.getIntByName("LatestAppBuild");
							int clientTimeoutMs = gwc.outResult.getIntByName("ClientTimeout_ms");
							String defaultStartUrl = gwc.outResult.getStringByName("DefaultStartURL");

							// A client timeout under 5000 ms is ignored and keeps the current
							// app.readTimeout: 3000 leaves it alone, 8000 replaces it.
							if (clientTimeoutMs >= 5000) app.readTimeout = clientTimeoutMs;

							// LastUpdates is a newline list parsed into the event queue's
							// last-update times and counts; a parse failure is logged there and
							// does not stop the heartbeat.
							parseLastUpdatesAndCounts(lastUpdates);

							String.format(app.locale,
									"%s ReturnCode=%d ResultText=%s LicenseExpires=%s LicenseType=%s"
											+ " AppMode=%d RegEnabled=%d TMMHBRefresh=%d",
									logTag_0, resultCode, resultText, licenseExpires, licenseType,
									appMode, regEnabled, tmmHeartbeatRefreshSecs);

							log.log(String.format(app.locale, "%s Next Heartbeat in %d seconds", logTag_0, tmmHeartbeatRefreshSecs));


							app.setServerUrl(defaultStartUrl);
							app.eventQueue.setAppBuilds(minAppBuild, latestAppBuild);
							// The licence keeps the current regIntKey and converts the refresh
							// interval from seconds to milliseconds, as in registration.
							app.eventQueue.setLicense(app.eventQueue.regIntKey, licenseExpires, licenseType, appMode, regEnabled,
									tmmHeartbeatRefreshSecs*1000L);
							app.eventQueue.saveState();

							// heartbeatSent makes later heartbeats send an empty info block;
							// registered stays true only when the device is also activated.
							app.heartbeatSent = true;
							app.eventQueue.heartbeatSentMs = System.currentTimeMillis();
							app.eventQueue.registrationPending = false;
							app.eventQueue.registered = app.eventQueue.registered && app.eventQueue.activated;

						} else {
							String.format(app.locale, "%s ReturnCode=%d ResultText=%s",
									logTag_0, resultCode, resultText);
							// A negative code clears the local registration, yet the method still
							// returns true.
							app.eventQueue.clearRegistration();
						}
					} else
						log.log(String.format(app.locale, "%s dt_rs_out wrong number of rows %d", logTag_0, numRows));
				} else
					log.log(String.format(app.locale, "%s dt_rs_out is null", logTag_0));
			}

			heartbeatResult = true;
			}
		} catch (Exception e) {
			// A null message is replaced so the startsWith test cannot throw. A read timeout is
			// only logged with its message and a printed stack trace; other exceptions go to
			// app.logException. Both give false.
			String msg = e.getMessage();
			if (msg == null) msg = "e.getMessage() == null";

			if (msg.startsWith("Read timed out")) {
				e.printStackTrace();
				log.log(String.format(app.locale, "%s Exception: %s :: %s", logTag_0, msg, ""));
			} else app.logException(logTag_0, e, "");
			heartbeatResult = false;
		}
		// The duration is the uptime difference in seconds with three decimals; for example 1534
		// ms gives "1.534 s".
		log.log(logTag_0.concat(String.format(app.locale, "Heartbeat %s, duration = %.3f s",
				heartbeatResult ? "OK" : "FAIL", (SystemClock.uptimeMillis() - self2.lastTestTimeMs) / 1000.0)));
		return heartbeatResult;
	}

	/**
	 * Reports this install as unregistered through tmm_saveunregistereddeviceapp_net, with no
	 * masked keys in front: the earlier UnReg_ID, serial number, last sync time, user and login,
	 * build and hardware fields, app version, country, language, a network summary and the TMM_ID
	 * when registered. An UnReg_ID the server returns with a non-negative code is kept for the
	 * next call.
	 */
	public DbResult saveUnregisteredDeviceApp() {

		final String logTag_0 = logTag2.concat(".DB_TMM_SaveUnregisteredDeviceApp: ");
		log.log(logTag_0.concat("ADUID: AppDeviceUniqueID = ").concat(app.deviceInfo.appDeviceUniqueId));

		StringBuilder result = new StringBuilder("");
		DbResult rsOut = null;
		try {
			if (!app.connectivity.isConnected(app.getAppContext()) && app.netState.checkConnection) {
				String s = logTag_0.concat("No Internet Connection");
				app.reportWarning(logTag_0, s, null, null);
				return rsOut;
			}
			// The gateway is tested only when it is on; otherwise the method goes on and returns
			// -5 below.
			if (settings.connectionOptions.useGateway && !self2.testGatewayConnection(logTag_0)) return rsOut;

			int resultCode;
			String resultText = "Invalid result";
			if (settings.connectionOptions.useGateway) {

				long d1 = log.nowAdjusted().getTime();

				log.log(String.format(app.locale, "%s Parameter LTA.TMM.UnReg_ID=%d", logTag_0, app.eventQueue.unregisterId));

				// -1 stands for no earlier id and is passed to toSqlLiteral as null; any other
				// value, such as 17, is passed as itself.
				Integer unRegId = app.eventQueue.unregisterId == -1 ? null : (Integer) app.eventQueue.unregisterId;

				if (unRegId == null)
					log.log(String.format(app.locale, "%s Parameter UnReg_ID=null", logTag_0));
				else
					log.log(String.format(app.locale, "%s Parameter UnReg_ID=%d", logTag_0, unRegId));


				result.append(toSqlLiteral(unRegId)).append(", ");

				result.append(toSqlLiteralWithLimit(app.deviceInfo.serialNumber, 50)).append(", ");

				result.append(toSqlLiteral(app.eventQueue.lastSyncMs)).append(", ");

				result.append(toSqlLiteral(app.userId)).append(", ");

				result.append(toSqlLiteral(app.eventQueue.lastLoginTime)).append(", ");

				result.append(toSqlLiteralWithLimit(Build.MANUFACTURER, 20)).append(", ");

				result.append(toSqlLiteralWithLimit(app.eventQueue.deviceManufacturer, 20)).append(", ");
				result.append(toSqlLiteralWithLimit(Build.BRAND, 20)).append(", ");
				result.append(toSqlLiteralWithLimit(Build.MODEL, 100)).append(", ");

				result.append(toSqlLiteralWithLimit(app.deviceInfo.hardwareA, 20)).append(", ");
				result.append(toSqlLiteralWithLimit(app.deviceInfo.hardwareB, 20)).append(", ");
				result.append(toSqlLiteralWithLimit(app.deviceInfo.hardwareC, 20)).append(", ");

				String platForm = String.format(app.locale, "%d%s", Build.VERSION.SDK_INT,
						app.autoStart ? " ROOTED" : "");
				result.append(toSqlLiteralWithLimit(platForm, 30)).append(", ");
				result.append(toSqlLiteralWithLimit(Build.BOOTLOADER, 20)).append(", ");

				result.append(toSqlLiteralWithLimit(Build.ID, 50)).append(", ");
				result.append(toSqlLiteralWithLimit(Build.getRadioVersion(), 50)).append(", ");
				result.append(toSqlLiteralWithLimit(Build.FINGERPRINT, 100)).append(", ");
				result.append(toSqlLiteralWithLimit(Build.VERSION.INCREMENTAL, 10)).append(", ");

				result.append(toSqlLiteralWithLimit(String.format(app.locale, "Version 1.%d : %s",
						app.versionCode, app.versionName), 255)).append(", ");
				result.append(toSqlLiteral(app.versionCode)).append(", ");
				result.append(toSqlLiteralWithLimit(app.prefCountry, 50)).append(", ");
				result.append(toSqlLiteralWithLimit(app.prefLanguage, 50)).append(", ");

				ActionLog.DeviceInfo.NetworkInfo networkInfo = app.deviceInfo.network;

				// The summary is the carrier name, the network name in angle brackets when it is
				// non-empty after trimming and removing any brackets, then ", " and the network
				// type, plus ", Roaming" when roaming; carrier "A", name " <B> " and type "C" give
				// "A<B>, C".
				StringBuilder sb = new StringBuilder("");
				sb.append(networkInfo.carrierName);
				if (networkInfo.networkName != null) {
					String ss = networkInfo.networkName.trim();
					// strip angle brackets, they delimit the network name
					ss = ss.replace("<", "");
					ss = ss.replace(">", "");
					if (ss.length() > 0) sb.append("<").append(ss).append(">");
				}
				sb.append(", ").append(networkInfo.networkType);

				if (networkInfo.roaming) sb.append(", Roaming");
				result.append(toSqlLiteral(sb.toString())).append(", ");

				// TMM_ID is passed as null unless the device is registered.
				Integer tmmId = !app.eventQueue.registered ? null :
						(Integer) app.eventQueue.tmmId;

				if (tmmId == null)
					log.log(String.format(app.locale, "%s Parameter TMM_ID=null", logTag_0));
				else
					log.log(String.format(app.locale, "%s Parameter TMM_ID=%d", logTag_0, tmmId));

				result.append(toSqlLiteral(tmmId));

				String param = result.toString();

				String proc_0 = "tmm_saveunregistereddeviceapp_net";

				GatewayConnector gwc = service.self2.gatewayConnector;
				gwc.executeFunction(proc_0, param);

				if (null != gwc.dataResult) log.log(String.format(app.locale, "%s dt_rs_data is not null", logTag_0));
				else log.log(String.format(app.locale, "%s dt_rs_data is null", logTag_0));

				if (null != gwc.outResult) {
					int numCol = gwc.outResult.metaData.getColumnCount();

					log.log(String.format(app.locale, "%s dt_rs_out.schema.getColumnCount()=%d", logTag_0, numCol));

					int numRows = gwc.outResult.rowSet.getNumberRows();
					log.log(String.format(app.locale, "%s dt_rs_out.cdrs.getNumberRows()=%d", logTag_0, numRows));

					if (numRows >= 1) {

						resultCode = gwc.outResult.getIntByName("ReturnCode");
						resultText = gwc.outResult.getStringByName("ResultText");
						Integer x = gwc.outResult.getIntByName("UnReg_ID");
						// The event queue's result text is cleared on any reply with a row,
						// whatever ReturnCode says.
						app.eventQueue.resultText = "";
						log.log(String.format(app.locale, "%s ReturnCode=%d, ResultText=%s", logTag_0, resultCode, resultText));
						// A returned UnReg_ID is stored only with a non-negative code, in the
						// event queue and in preferences with commit, so the next report carries
						// it as its first parameter.
						if (resultCode >= 0) {
							if (x != null) {
								app.eventQueue.unregisterId = x;

								SharedPreferences.Editor editor = app.prefs.edit();
								editor.putInt("UnReg_ID", app.eventQueue.unregisterId);
								editor.commit();

								log.log(String.format(app.locale, "%s UnReg_ID=%d", logTag_0, x));
							} else log.log(String.format(app.locale, "%s UnReg_ID=null", logTag_0));
						}
					} else {
						log.log(String.format(app.locale, "%s dt_rs_out wrong number of rows %d", logTag_0, numRows));
						resultCode = -5;
					}
				} else {
					log.log(String.format(app.locale, "%s dt_rs_out is null", logTag_0));
					// Without rs_out the result is -5, which unregisterTask does not check.
					resultCode = -5;
				}
			} else {
				resultCode = -5;
			}
			rsOut = new DbResult(resultCode, resultText);

		} catch (Exception e) {
			app.logException(logTag_0, e, "");
			rsOut = null;
		}
		return rsOut;

	}

	/**
	 * Decides whether a server call may go ahead: registration (or pending registration), a
	 * positive TMM_ID and an unexpired licence unless skipCheck is set, then a network connection
	 * while connection checks are on, then the gateway or the database connection. Gives false on
	 * the first failing check or on an exception.
	 */
	public boolean isOkToTalkToServer(String logTag_1, boolean testGateway) {
		String logTag = logTag_1.concat(".IsOKtoTalkToServer: ");
		boolean result = false;
		try {
			// Skipped when skipCheck is set; the reset below then makes the next call check again.
			if (skipCheck == false) {
				if (!(app.eventQueue.registered || app.eventQueue.registrationPending)) {
					String msg = logTag.concat("Not Registered");
					app.reportWarning(logTag, msg, null, null);
					return result;
				}

				// A TMM_ID of zero or less counts as broken registration and is cleared here, so
				// later calls fail at the first test instead.
				if (app.eventQueue.tmmId <= 0) {
					String msg = logTag.concat("Invalid TMM_ID - Setting to unregistered");
					app.reportWarning(logTag, msg, null, null);
					app.eventQueue.clearRegistration();
					return result;
				}

				if (app.eventQueue.licenseExpired) {
					String msg = logTag.concat("License Expired");
					app.reportWarning(logTag, msg, null, null);
					return result;
				}
				app.eventQueue.licenseExpired = false;

			}
			skipCheck = false;

			// A missing network records the problem and shows a snackbar; it is tested only while
			// netState.checkConnection is on.
			if (!app.connectivity.isConnected(app.getAppContext()) && app.netState.checkConnection) {
				app.setLastNetworkProblem(logTag.concat("No Internet Connection"));
				app.showSnackbar(R.string.toast_no_network, R.drawable.no_network_32, R.drawable.panelsnackbarredborder);
				return result;
			}

			// testGateway picks the gateway test; otherwise the database connection is tested,
			// which logs its own failure.
			if (testGateway) {
				if (!self2.testGatewayConnection(logTag)) {
					String s = logTag.concat("No Gateway Connection");

					app.setLastNetworkProblem(s);
						app.showSnackbar(R.string.toast_problem_network, R.drawable.no_network_32, R.drawable.panelsnackbarredborder);
					return result;
				}			} else {
				if (!testDbConnection(logTag)) {
					return result;
				}}


			result = true;
		} catch (Exception e) {
			app.logException(logTag, e, null);
		}
		return result;
	}



	/**
	 * Same registration, TMM_ID and licence checks as isOkToTalkToServer, always made since
	 * skipCheck is not read, and it also refuses any connection whose signalLevel is not 1. A
	 * missing network gives false with no snackbar; only a failed gateway test shows one.
	 */
	public boolean isOkToTalkToServerWifiOnly(String logTag_1, boolean testGateway) {
		String logTag = logTag_1.concat(".IsOKtoTalkToServerWIFIonly: ");
		boolean result = false;
		try {
			if (!(app.eventQueue.registered || app.eventQueue.registrationPending)) {
				String msg = logTag.concat("Not Registered");
				app.reportWarning(logTag, msg, null, null);
				return result;
			}

			if (app.eventQueue.tmmId <= 0) {
				String msg = logTag.concat("Invalid TMM_ID - Setting to unregistered");
				app.reportWarning(logTag, msg, null, null);
				app.eventQueue.clearRegistration();
				return result;
			}

			if (app.eventQueue.licenseExpired) {
				String msg = logTag.concat("License Expired");
				app.reportWarning(logTag, msg, null, null);
				return result;
			}
			app.eventQueue.licenseExpired = false;
			if (!app.connectivity.isConnected(app.getAppContext()) && app.netState.checkConnection) {
				return result;
			}

			if (app.deviceInfo.network.signalLevel == 1) // 1 = WIFI connection
			{
				if (testGateway) {
					if (!self2.testGatewayConnection(logTag)) {
						String s = logTag.concat("No Gateway Connection");

						app.setLastNetworkProblem(s);
						app.showSnackbar(R.string.toast_problem_network, R.drawable.no_network_32, R.drawable.panelsnackbarredborder);
						return result;
					}				} else {
					if (!self2.testDbConnection(logTag)) {
						return result;
					}}
			} else {
				return result;
			}
			result = true;
		} catch (Exception e) {
			app.logException(logTag, e, null);
		}
		return result;
	}

	// key ^ (time >> 1) ^ (time << 16)
	public long mixRegKey(long keyValue, long timestamp) {
		long result = 0;
		// For key 0 and time 4: 4 >> 1 = 2 and 4 << 16 = 262144, so the result is 0 ^ 2 ^ 262144 =
		// 262146; XOR with the same mask again returns the key.
		result = keyValue ^ (timestamp >> 1) ^ (timestamp << 16);
		return result;
	}

	/**
	 * Masks every outgoing key with the same formula as mixRegKey, so a value masked here is
	 * unmasked by mixRegKey with the same time.
	 */
	public long mixUserKey(long keyValue, long timestamp) {
		long result = 0;
		result = keyValue ^ (timestamp >> 1) ^ (timestamp << 16);
		return result;
	}

	/**
	 * The int key is sign-extended to long before the XOR, so a TMM_ID of -1 starts as 64 one-bits
	 * rather than 32.
	 */
	public long mixTmmId(int keyValue, long timestamp) {
		long result = 0;
		result = (keyValue ^ (timestamp >> 1)) ^ (timestamp << 16);
		return result;
	}

	/**
	 * Same mask, but only the low 32 bits are kept: a mixed value of 2^32 + 7 comes back as 7.
	 */
	public int mixIntKey(long keyValue, long timestamp) {
		long result = 0;
		result = keyValue ^ (timestamp >> 1) ^ (timestamp << 16);
		return (int) result;
	}

	/**
	 * Clears skipCheck first, so every registration check runs, and tests the gateway or the
	 * database as netState.testGateway says.
	 */
	public boolean checkServerAccess(String logTag) {
		skipCheck = false;
		return isOkToTalkToServer(logTag, app.netState.testGateway);
	}


	/**
	 * Reads the heartbeat's LastUpdates text one line per value in a fixed order: last alert, last
	 * place update, alert definitions, last group update, last story event, group count, group
	 * checksum, place count, place checksum, last task template, last task and last template
	 * delete. Parsing stops at the first missing line, leaving later fields unchanged.
	 */
	public boolean parseLastUpdatesAndCounts(final String lastUpdatesResult) {
		final String logTag_0 = String.format(app.locale, "%s.DB_TMM_Heartbeat.ParseLastUpdatesAndCounts: ", logTag2);
		// one value per line, parsed in order
	boolean result = true;
		try {
			// Null or empty text gives false with nothing changed; text with fewer than twelve
			// lines still gives true.
			if (null != lastUpdatesResult && lastUpdatesResult.length() > 0) {
				java.util.Scanner sc = new java.util.Scanner(lastUpdatesResult);

				if (sc.hasNextLine()) {
					// Each line is trimmed and parsed as a long; a non-numeric line throws, the
					// catch gives false, and the values already stored from earlier lines stay.
					long lastAlertsMs =  Long.parseLong(sc.nextLine().trim());
					app.eventQueue.newAlertMs = lastAlertsMs;
					log.log(logTag_0.concat(String.format(app.locale, "DB_LastAlertTimestamp_ms=%d %s UTC",
							lastAlertsMs, log.formatIsoUtcMillis(lastAlertsMs))));
					if (sc.hasNextLine()) {
						long lastPlaceMs = Long.parseLong(sc.nextLine().trim());
						app.eventQueue.placeLastUpdateMs = lastPlaceMs;
						log.log(logTag_0.concat(String.format(app.locale, "LastPlaceUpdate_ms=%d %s UTC",
								lastPlaceMs, log.formatIsoUtcMillis(lastPlaceMs))));
						if (sc.hasNextLine()) {
							// The alert definitions time is only logged; no field keeps it.
							long lastAlertsDefsMs = Long.parseLong(sc.nextLine().trim());
							log.log(logTag_0.concat(String.format(app.locale, "AlertDefsLastUpdate_ms=%d %s UTC",
									lastAlertsDefsMs, log.formatIsoUtcMillis(lastAlertsDefsMs))));
							if (sc.hasNextLine()) {
								long lastGroupMs = Long.parseLong(sc.nextLine().trim());
								app.eventQueue.groupLastUpdateMs = lastGroupMs;
								log.log(logTag_0.concat(String.format(app.locale, "GroupLastUpdate_ms=%d %s UTC",
										lastGroupMs, log.formatIsoUtcMillis(lastGroupMs))));
								if (sc.hasNextLine()) {
									long lastHistAlerts = Long.parseLong(sc.nextLine().trim());
									app.eventQueue.storyEventLastUpdateMs = lastHistAlerts;
									log.log(logTag_0.concat(String.format(app.locale, "StoryEventLastUpdate_ms=%d %s UTC",
											lastHistAlerts, log.formatIsoUtcMillis(lastHistAlerts))));
									if (sc.hasNextLine()) {
										long groupCount = Long.parseLong(sc.nextLine().trim());
										app.eventQueue.groupCount = groupCount;
										log.log(logTag_0.concat(String.format(app.locale, "GroupCount=%d", groupCount)));
										if (sc.hasNextLine()) {
											long groupChecksum = Long.parseLong(sc.nextLine().trim());
											app.eventQueue.groupChecksum = groupChecksum;
											log.log(logTag_0.concat(String.format(app.locale, "GroupChecksum=%d", groupChecksum)));

											if (sc.hasNextLine()) {
												long placeCount = Long.parseLong(sc.nextLine().trim());
												app.eventQueue.placeCount = placeCount;
												log.log(logTag_0.concat(String.format(app.locale, "PlaceCount=%d", placeCount)));
												if (sc.hasNextLine()) {
													long  placeChecksum = Long.parseLong(sc.nextLine().trim());
													app.eventQueue.placeChecksum = placeChecksum;
													log.log(logTag_0.concat(String.format(app.locale, "PlaceChecksum=%d", placeChecksum)));
													if (sc.hasNextLine()) {
														long lastTaskTemplateMs  = Long.parseLong(sc.nextLine().trim());
														app.eventQueue.taskTemplateLastUpdateMs = lastTaskTemplateMs;
														log.log(logTag_0.concat(String.format(app.locale, "TaskTemplateLastUpdate_ms=%d %s UTC",
																lastTaskTemplateMs, log.formatIsoUtcMillis(lastTaskTemplateMs))));
														if (sc.hasNextLine()) {
															long lastTaskMs = Long.parseLong(sc.nextLine().trim());
															app.eventQueue.taskLastUpdateMs = lastTaskMs;
															log.log(logTag_0.concat(String.format(app.locale, "TaskLastUpdate_ms=%d %s UTC",
																	lastTaskMs, log.formatIsoUtcMillis(lastTaskMs))));
															if (sc.hasNextLine()) {
																long lastTaskTemplateDeleteMs = Long.parseLong(sc.nextLine().trim());
																app.eventQueue.taskTemplateLastDeleteMs = lastTaskTemplateDeleteMs;
																log.log(logTag_0.concat(String.format(app.locale, "TaskTemplateLastDelete_ms=%d %s UTC",
																		lastTaskTemplateDeleteMs, log.formatIsoUtcMillis(lastTaskTemplateDeleteMs))));


															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} else result = false;
		} catch (Exception e) {
			// Fields set before the failing line keep their new values.
			app.logException(logTag_0, e, null);
			result = false;
		}
		return result;
	}


	//---------------------------------------------------------------------------------
	// Group, place, member and task calls, each one gateway function behind isOkToTalkToServer
	//---------------------------------------------------------------------------------

	public DataTable groupRegisterData = null;
	/**
	 * The latest rs_data tables kept by the refresh and sync methods; each call replaces its
	 * table, with null when the call failed.
	 */
	public DataTable groupPlacesData = null;
	public DataTable taskTemplatesData = null;
	public DataTable tasksData = null;
	public DataTable storyEventsData = null;

	/**
	 * false by default, so execute runs tasks on the caller's thread until this is set.
	 */
	public boolean useThread = false;

	/**
	 * Runs the task on its own thread when useThread is set, otherwise here.
	 */
	public void execute(Runnable task) {
		if (useThread) {
			new Thread(task).start();
		} else {
			task.run();
		}
	}

	/**
	 * Calls one gateway function with the five masked keys and the time first, then params.
	 * ReturnCode and ResultText (and NewID when sent) come from rs_out, the rows of rs_data
	 * become the result's dataTable. Null when the server may not be talked to or the call failed.
	 */
	public DbResult callGatewayFunction(String logTag_0, String proc_0, String params) {
		DbResult dbResult = null;
		StringBuilder result = new StringBuilder("");
		try {
			if (!service.isOkToTalkToServer(logTag_0, settings.connectionOptions.useGateway)) {
				return dbResult;
			}
			int resultCode = -5;
			String resultText = "Invalid result";
			Long newId = null;
			DataTable dataTable = null;
			if (settings.connectionOptions.useGateway) {
				long d1 = log.nowAdjusted().getTime();
				// With params null the string is only the keys and d1; with params "7, 0" it
				// becomes the five masked values, d1, then "7, 0".
				result.append(formatTimestamp(d1)).append(", ").append(d1);
				if (params != null) {
					result.append(", ").append(params);
				}
				String param = result.toString();

				GatewayConnector gwc = service.self2.gatewayConnector;
				gwc.executeFunction(proc_0, param);
				// The rows are taken even when rs_out is missing, so a result with code -5 can
				// still carry a data table.
				dataTable = gwc.dataResult;
				if (null != gwc.dataResult)
					log.log(String.format(app.locale, "%s dt_rs_data is not null", logTag_0));
				else
					log.log(String.format(app.locale, "%s dt_rs_data is null", logTag_0));

				if (null != gwc.outResult && gwc.outResult.rowSet.getNumberRows() >= 1) {
					resultCode = gwc.outResult.getIntByName("ReturnCode");
					resultText = gwc.outResult.getStringByName("ResultText");
					// NewID is read only when rs_out has that column, so newId stays null for
					// functions that do not send it.
					if (gwc.outResult.indexOfColumn("NewID") >= 0) {
						newId = gwc.outResult.getLongByName("NewID");
					}
					log.log(String.format(app.locale, "%s %s ReturnCode=%d ResultText=%s", logTag_0, proc_0, resultCode, resultText));
				} else
					log.log(String.format(app.locale, "%s dt_rs_out is null or empty", logTag_0));
			}
			dbResult = new DbResult(resultCode, resultText, dataTable);
			dbResult.newId = newId;
		} catch (Exception e) {
			app.logException(logTag_0, e, proc_0);
			// The function name goes to logException, in place of the SQL text other methods pass.
			dbResult = null;
		}
		return dbResult;
	}

	/**
	 * Fetches the rows changed on the server since the time kept in the preference prefKey, and
	 * keeps the server's newest time (LastUpdate_ms of rs_out) there after a good answer.
	 */
	public DbResult selectChangedSince(String logTag_0, String proc_0, String prefKey) {
		// A key never stored gives 0, so the first sync asks for every change since time 0.
		long sinceMs = app.prefs.getLong(prefKey, 0L);
		DbResult dbResult = callGatewayFunction(logTag_0, proc_0, toSqlLiteral(sinceMs));
		// rs_out is read from the connector after the call; the stored time moves only on a
		// non-negative code with rs_out present, so a failed call retries from the same time.
		DataTable outResult = (gatewayConnector == null) ? null : gatewayConnector.outResult;
		if (dbResult != null && dbResult.returnCode >= 0 && outResult != null) {
			app.prefs.edit().putLong(prefKey, outResult.getLongByName("LastUpdate_ms")).commit();
		}
		return dbResult;
	}

	/**
	 * Fetches the group register through tmm_select_l2_groupregister; true only when the call
	 * succeeded and rs_data came back.
	 */
	public boolean refreshGroupRegister() {
		final String logTag_0 = logTag2.concat(".Refresh_TMM_Select_L2_GroupRegister: ");
		DbResult dbResult = callGatewayFunction(logTag_0, "tmm_select_l2_groupregister", null);
		groupRegisterData = (dbResult == null) ? null : dbResult.dataTable;
		return dbResult != null && dbResult.returnCode >= 0 && groupRegisterData != null;
	}

	public DbResult refreshGroupPlaces(long lastUpdateMs) {
		final String logTag_0 = logTag2.concat(".Refresh_TMM_Select_L2_GroupPlaces: ");
		StringBuilder result = new StringBuilder("");
		// Sends null where selectL2GroupPlaces sends a group id, and lastUpdateMs where that
		// method sends 0.
		result.append(toSqlLiteral(null)).append(", ").append(toSqlLiteral(lastUpdateMs));
		DbResult dbResult = callGatewayFunction(logTag_0, "tmm_select_l2_groupplaces", result.toString());
		groupPlacesData = (dbResult == null) ? null : dbResult.dataTable;
		return dbResult;
	}

	/**
	 * Fetches the places of one group with 0 as the time; the table replaces groupPlacesData like
	 * refreshGroupPlaces does.
	 */
	public DbResult selectL2GroupPlaces(long groupId) {
		final String logTag_0 = logTag2.concat(".Select_L2_GroupPlaces: ");
		StringBuilder result = new StringBuilder("");
		result.append(toSqlLiteral(groupId)).append(", ").append(toSqlLiteral(0L));
		DbResult dbResult = callGatewayFunction(logTag_0, "tmm_select_l2_groupplaces", result.toString());
		groupPlacesData = (dbResult == null) ? null : dbResult.dataTable;
		return dbResult;
	}

	public boolean syncTaskTemplates() {
		final String logTag_0 = logTag2.concat(".DB_TMM_SyncTaskTemplates: ");
		DbResult dbResult = selectChangedSince(logTag_0, "tmm_select_tasktemplates", "TaskTemplatesSync_ms");
		taskTemplatesData = (dbResult == null) ? null : dbResult.dataTable;
		// The local table is synced from whatever came back, which is null when the call failed.
		app.localDatabase.taskTemplates.syncFromDb(taskTemplatesData, app.localDatabase.taskTemplates.taskTemplateIdColumn);
		return dbResult != null && dbResult.returnCode >= 0;
	}

	public boolean syncTasks() {
		final String logTag_0 = logTag2.concat(".DB_TMM_SyncTasks: ");
		DbResult dbResult = selectChangedSince(logTag_0, "tmm_select_tasks", "TasksSync_ms");
		tasksData = (dbResult == null) ? null : dbResult.dataTable;
		LocalDatabase.TaskTable tasks = app.localDatabase.taskTable;
		// Tasks are matched by template id, actor TMM_ID and scheduled time, three columns instead
		// of one id column.
		tasks.syncFromDb(tasksData, tasks.fromTemplateIdColumn, tasks.actorTmmIdColumn, tasks.scheduledMsColumn);
		return dbResult != null && dbResult.returnCode >= 0;
	}

	public boolean syncStoryEvents() {
		final String logTag_0 = logTag2.concat(".DB_TMM_SyncStoryEvents: ");
		DbResult dbResult = selectChangedSince(logTag_0, "tmm_select_storyevents", "StoryEventsSync_ms");
		storyEventsData = (dbResult == null) ? null : dbResult.dataTable;
		app.localDatabase.storyEvents.syncFromDb(storyEventsData, app.localDatabase.storyEvents.eventLogIdColumn);
		// Success is judged only by the code, not by whether rows came back.
		boolean synced = dbResult != null && dbResult.returnCode >= 0;
		// the story now lists the newest alert the heartbeat told of
		if (synced) app.eventQueue.lastAlertMs = app.eventQueue.newAlertMs;
		return synced;
	}

	/**
	 * Fetches the members (group devices) of one group and stores them by RegGroupMemberID.
	 */
	public boolean syncGroupDevices(Long groupId) {
		final String logTag_0 = logTag2.concat(".DB_TMM_Select_L2_GroupDevices: ");
		// A null groupId is passed to toSqlLiteral as it is; the members are matched locally by
		// RegGroupMemberID.
		DbResult dbResult = callGatewayFunction(logTag_0, "tmm_select_l2_groupdevices", toSqlLiteral(groupId));
		DataTable devices = (dbResult == null) ? null : dbResult.dataTable;
		app.localDatabase.memberTable.syncFromDb(devices, app.localDatabase.memberTable.regGroupMemberIdColumn);
		return dbResult != null && dbResult.returnCode >= 0;
	}

	/**
	 * Sends the system log rows written since the last sync, one per line:
	 * device time ms, module and text, tab separated.
	 */
	public boolean syncSystemLog() {
		final String logTag_0 = logTag2.concat(".DB_TMM_SyncSystemLog: ");
		boolean result = false;
		try {
			// Rows at or before this stored time were already sent; a key never stored gives 0, so
			// the first sync sends every row.
			long sinceMs = app.prefs.getLong("SystemLogSync_ms", 0L);
			long lastMs = sinceMs;
			int count = 0;
			StringBuilder sb = new StringBuilder("");
			LogDatabase.SystemLogTable table = app.logDatabase.systemTable;
			// The rows are read oldest first, so lastMs ends at the newest sent time. With a
			// stored 1000 and rows at 900, 1000, 1500 and 2000, only 1500 and 2000 are sent, count
			// is 2 and 2000 is stored.
			Cursor rs = table.query(null, "DeviceTime_ms ASC", null);
			try {
				while (rs.moveToNext()) {
					LogDatabase.SystemLogTable.SystemLogRow row = table.rowFromCursor(rs);
					// Rows with no time are skipped and never sent, and a row whose time equals
					// the stored mark is skipped as well.
					if (row == null || row.deviceTimeMs == null || row.deviceTimeMs <= sinceMs) continue;
					sb.append(row.deviceTimeMs).append("\t").append(row.module).append("\t")
							.append(row.sysInfo).append("\n");
					lastMs = row.deviceTimeMs;
					count++;
				}
			} finally {
				rs.close();
			}
			// Nothing new counts as success, and no call is made.
			if (count == 0) {
				log.log(logTag_0.concat("nothing to send"));
				return true;
			}
			DbResult dbResult = callGatewayFunction(logTag_0, "tmm_insert_systemlog",
					String.format(app.locale, "%d, %s", count, toSqlLiteral(sb.toString())));
			// The mark moves only after a non-negative code, so a failed send resends the same
			// rows next time.
			if (dbResult != null && dbResult.returnCode >= 0) {
				app.prefs.edit().putLong("SystemLogSync_ms", lastMs).commit();
				result = true;
			}
		} catch (Exception e) {
			app.logException(logTag_0, e, null);
		}
		return result;
	}

	/**
	 * Sends the location fixes stored since the last sync, one per line: fix time ms, provider,
	 * latitude, longitude, accuracy, speed and group id, tab separated. The number sent, or -1.
	 */
	public int syncTrackLog(LogDatabase logDatabase) {
		final String logTag_0 = logTag2.concat(".DB_TMM_SyncTrackLog: ");
		int result = -1;
		try {
			// Same scheme as syncSystemLog, over the location table of the given logDatabase
			// instead of app.logDatabase, under the key TrackLogSync_ms.
			long sinceMs = app.prefs.getLong("TrackLogSync_ms", 0L);
			long lastMs = sinceMs;
			int count = 0;
			StringBuilder sb = new StringBuilder("");
			LogDatabase.LocationLogTable table = logDatabase.locationTable;
			Cursor rs = table.query(null, "LocTime_ms ASC", null);
			try {
				while (rs.moveToNext()) {
					LogDatabase.LocationLogTable.LocationLogRow row = table.rowFromCursor(rs);
					if (row == null || row.locTimeMs == null || row.locTimeMs <= sinceMs) continue;
					sb.append(row.locTimeMs).append("\t").append(row.locationProvider).append("\t")
							.append(row.latitude).append("\t").append(row.longitude).append("\t")
							.append(row.accuracy).append("\t").append(row.speed).append("\t")
							.append(row.regGroupId).append("\n");
					lastMs = row.locTimeMs;
					count++;
				}
			} finally {
				rs.close();
			}
			// Zero means nothing to send, -1 means a failed call or an exception, so callers can
			// tell the two apart.
			if (count == 0) {
				log.log(logTag_0.concat("nothing to send"));
				return 0;
			}
			DbResult dbResult = callGatewayFunction(logTag_0, "tmm_insert_tracklog",
					String.format(app.locale, "%d, %s", count, toSqlLiteral(sb.toString())));
			if (dbResult != null && dbResult.returnCode >= 0) {
				app.prefs.edit().putLong("TrackLogSync_ms", lastMs).commit();
				result = count;
			}
		} catch (Exception e) {
			app.logException(logTag_0, e, null);
		}
		return result;
	}

	/**
	 * Adds or updates a member of a group. The server answers the member's id as NewID and, when
	 * an invite was asked for (androidFlags bit 1), invitekey and InviteExpiresUTCms in rs_data.
	 * The member's flags are its privacy consent, which only its own device sets; the editor's
	 * favourite and visibility bits go as its ExtraID.
	 */
	public DbResult insertOrUpdateMemberDetails(LocalDatabase.MemberTable.MemberRow member) {
		final String logTag_0 = logTag2.concat(".DB_TMM_InsertOrUpdate_MemberDetails: ");
		StringBuilder result = new StringBuilder("");
		// Eighteen values in a fixed order: the member, group, registered group and TMM_ID ids,
		// label, name, phone, email, web, four info fields, extraId, admin, SMS and device flags,
		// and the icon tag.
		result.append(toSqlLiteral(member.regGroupMemberId)).append(", ");
		result.append(toSqlLiteral(member.groupId)).append(", ");
		result.append(toSqlLiteral(member.regGroupId)).append(", ");
		result.append(toSqlLiteral(member.tmmId)).append(", ");
		result.append(toSqlLiteralWithLimit(member.label, 40)).append(", ");
		result.append(toSqlLiteralWithLimit(member.name, 100)).append(", ");
		result.append(toSqlLiteralWithLimit(member.phone, 50)).append(", ");
		result.append(toSqlLiteralWithLimit(member.email, 100)).append(", ");
		result.append(toSqlLiteralWithLimit(member.web, 255)).append(", ");
		result.append(toSqlLiteral(member.info1)).append(", ");
		result.append(toSqlLiteral(member.info2)).append(", ");
		result.append(toSqlLiteral(member.info3)).append(", ");
		result.append(toSqlLiteral(member.info4)).append(", ");
		result.append(toSqlLiteral(member.extraId)).append(", ");
		result.append(toSqlLiteral(member.adminFlag)).append(", ");
		result.append(toSqlLiteral(member.smsFlags)).append(", ");
		result.append(toSqlLiteral(member.androidFlags)).append(", ");
		result.append(toSqlLiteral(member.iconTag));
		return callGatewayFunction(logTag_0, "tmm_insertorupdate_memberdetails", result.toString());
	}

	/**
	 * Adds, updates or (with a null label) deletes a place of the place's group, with its name,
	 * icon, radius and colour; NewID is the place's id.
	 */
	public DbResult insertOrUpdateGroupPlace(Long placeId, String placeLabel, LocalDatabase.GroupPlacesTable.PlaceRow place) {
		final String logTag_0 = logTag2.concat(".DB_TMM_InsertOrUpdateOrDelete_GroupPlace: ");
		StringBuilder result = new StringBuilder("");
		// Eleven values: place id, the place's group, label, name, latitude, longitude, icon,
		// contact name and phone, radius and colour; the label comes from the argument, not from
		// the row.
		result.append(toSqlLiteral(placeId)).append(", ");
		result.append(toSqlLiteral(place.regGroupId)).append(", ");
		result.append(toSqlLiteralWithLimit(placeLabel, 40)).append(", ");
		result.append(toSqlLiteralWithLimit(place.name, 100)).append(", ");
		result.append(toSqlLiteral(place.latitude)).append(", ");
		result.append(toSqlLiteral(place.longitude)).append(", ");
		result.append(toSqlLiteral(place.icon)).append(", ");
		result.append(toSqlLiteralWithLimit(place.contactName, 100)).append(", ");
		result.append(toSqlLiteralWithLimit(place.contactPhone, 50)).append(", ");
		result.append(toSqlLiteral(place.midRadius)).append(", ");
		result.append(toSqlLiteral(place.colourIndex));
		return callGatewayFunction(logTag_0, "tmm_insertorupdateordelete_groupplace", result.toString());
	}

	/**
	 * Adds, updates or (with a null name) deletes a task template; NewID is the template's id.
	 */
	public DbResult insertOrUpdateOrDeleteTaskTemplate(Long taskId, String taskName, LocalDatabase.TaskTemplateTable.TaskRecord task) {
		final String logTag_0 = logTag2.concat(".DB_TMM_InsertOrUpdateOrDelete_TaskTemplate: ");
		StringBuilder result = new StringBuilder("");
		result.append(toSqlLiteral(taskId)).append(", ");
		result.append(toSqlLiteral(task.regGroupId)).append(", ");
		result.append(toSqlLiteralWithLimit(taskName, 100)).append(", ");
		result.append(toSqlLiteral(task.flags)).append(", ");
		// The start time is startMillis when set, otherwise startMs.
		result.append(toSqlLiteral(task.startMillis != null ? task.startMillis : task.startMs)).append(", ");
		result.append(toSqlLiteral(task.durationMillis)).append(", ");
		result.append(toSqlLiteral(task.endMillis)).append(", ");
		// the actor and object the editor's member picker chose, and the task's info image
		result.append(toSqlLiteral(task.actorRegGroupMemberId)).append(", ");
		result.append(toSqlLiteral(task.actorMemberLabel)).append(", ");
		result.append(toSqlLiteral(task.objectRegGroupMemberId)).append(", ");
		result.append(toSqlLiteral(task.objectMemberLabel)).append(", ");
		result.append(toSqlLiteral(task.photo)).append(", ");
		// and the rest of what the editor sets: the picked actor's and object's other columns, preset, icon,
		// description, paint image, places, the steps' prompts and SMS formats
		result.append(toSqlLiteral(task.actorTmmId)).append(", ");
		result.append(toSqlLiteral(task.actorMemberName)).append(", ");
		result.append(toSqlLiteral(task.actorMemberImage)).append(", ");
		result.append(toSqlLiteral(task.actorIcon)).append(", ");
		result.append(toSqlLiteral(task.objectMemberName)).append(", ");
		result.append(toSqlLiteral(task.objectMemberImage)).append(", ");
		result.append(toSqlLiteral(task.objectIcon)).append(", ");
		result.append(toSqlLiteral(task.presetId)).append(", ");
		result.append(toSqlLiteral(task.iconName)).append(", ");
		result.append(toSqlLiteral(task.description)).append(", ");
		result.append(toSqlLiteral(task.altPhoto)).append(", ");
		result.append(toSqlLiteral(task.imageCaptureFileName)).append(", ");
		result.append(toSqlLiteral(task.autoNotifyMode)).append(", ");
		result.append(toSqlLiteral(task.hasRestrictions)).append(", ");
		result.append(toSqlLiteral(task.fromPlaceId)).append(", ");
		result.append(toSqlLiteral(task.fromPlaceName)).append(", ");
		result.append(toSqlLiteral(task.fromPlaceDetail)).append(", ");
		result.append(toSqlLiteral(task.fromLatitude)).append(", ");
		result.append(toSqlLiteral(task.fromLongitude)).append(", ");
		result.append(toSqlLiteral(task.toPlaceId)).append(", ");
		result.append(toSqlLiteral(task.toPlaceName)).append(", ");
		result.append(toSqlLiteral(task.toPlaceDetail)).append(", ");
		result.append(toSqlLiteral(task.toLatitude)).append(", ");
		result.append(toSqlLiteral(task.toLongitude)).append(", ");
		result.append(toSqlLiteral(task.startPrompt)).append(", ");
		result.append(toSqlLiteral(task.startSmsFormat)).append(", ");
		result.append(toSqlLiteral(task.progress1Prompt)).append(", ");
		result.append(toSqlLiteral(task.progress1SmsFormat)).append(", ");
		result.append(toSqlLiteral(task.progress2Prompt)).append(", ");
		result.append(toSqlLiteral(task.progress2SmsFormat)).append(", ");
		result.append(toSqlLiteral(task.progress3Prompt)).append(", ");
		result.append(toSqlLiteral(task.progress3SmsFormat)).append(", ");
		result.append(toSqlLiteral(task.photoPrompt)).append(", ");
		result.append(toSqlLiteral(task.stringPrompt)).append(", ");
		result.append(toSqlLiteral(task.longPrompt)).append(", ");
		result.append(toSqlLiteral(task.doublePrompt)).append(", ");
		result.append(toSqlLiteral(task.estCompletePrompt)).append(", ");
		result.append(toSqlLiteral(task.estCompleteSmsFormat)).append(", ");
		result.append(toSqlLiteral(task.completePrompt)).append(", ");
		result.append(toSqlLiteral(task.completeSmsFormat)).append(", ");
		result.append(toSqlLiteral(task.cancelPrompt)).append(", ");
		result.append(toSqlLiteral(task.cancelSmsFormat));
		return callGatewayFunction(logTag_0, "tmm_insertorupdateordelete_tasktemplate", result.toString());
	}

	/**
	 * Stores the group's goto place: gotoText is the newline separated block the caller built.
	 */
	public DbResult updateGotoPlace(LevActivity_Main.MobilityGroup group, String gotoText) {
		final String logTag_0 = logTag2.concat(".DB_TMM_Update_GotoPlace: ");
		StringBuilder result = new StringBuilder("");
		// The group id then the caller's goto text as one literal, so its line order is set by the
		// caller.
		result.append(toSqlLiteral(group.groupId)).append(", ");
		result.append(toSqlLiteral(gotoText));
		return callGatewayFunction(logTag_0, "tmm_update_gotoplace", result.toString());
	}

	public DbResult updateGroupColour(Long groupId, String colourTag) {
		final String logTag_0 = logTag2.concat(".DB_TMM_Update_GroupColour: ");
		StringBuilder result = new StringBuilder("");
		result.append(toSqlLiteral(groupId)).append(", ");
		result.append(toSqlLiteralWithLimit(colourTag, 40));
		return callGatewayFunction(logTag_0, "tmm_update_groupcolour", result.toString());
	}

	/**
	 * This device's privacy consent flags for one group, or for all its groups when group is null.
	 */
	public DbResult setPrivacyConsentFlags(LevActivity_Main.MobilityGroup group, int consentFlags) {
		final String logTag_0 = logTag2.concat(".DB_TMM_SetPrivacyConsentFlags: ");
		StringBuilder result = new StringBuilder("");
		// A null group passes null as the group id, which the javadoc says covers all this
		// device's groups.
		result.append(toSqlLiteral(group == null ? null : group.groupId)).append(", ");
		result.append(toSqlLiteral(consentFlags));
		return callGatewayFunction(logTag_0, "tmm_setprivacyconsentflags", result.toString());
	}

	public DbResult groupLinkSubscribe(LevActivity_Main.MobilityGroup group, int subscriptionKey) {
		final String logTag_0 = logTag2.concat(".DB_TMM_GroupLinkSubscribe: ");
		StringBuilder result = new StringBuilder("");
		// The group id then the subscription key entered by the user.
		result.append(toSqlLiteral(group.groupId)).append(", ");
		result.append(toSqlLiteral(subscriptionKey));
		return callGatewayFunction(logTag_0, "tmm_grouplinksubscribe", result.toString());
	}

	/**
	 * Joins the group whose invite key was entered on the join keypad (myPageNewGroup.lastGroupId).
	 */
	public DbResult groupInviteJoin() {
		final String logTag_0 = logTag2.concat(".DB_TMM_GroupInviteJoin: ");
		// Only the id held by the new-group tab page is sent, after the usual masked keys.
		return callGatewayFunction(logTag_0, "tmm_groupinvitejoin", toSqlLiteral(app.tabPageNewGroup.lastGroupId));
	}

	/**
	 * Deletes the member regGroupMemberId from its group, or with no id the invitation inviteKey:
	 * its device leaves the group, and its invitation key no longer joins.
	 */
	public DbResult deleteGroupMember(Long regGroupMemberId, Long inviteKey) {
		final String logTag_0 = logTag2.concat(".DB_TMM_Delete_GroupMember: ");
		// Both ids are always sent; either can be null.
		return callGatewayFunction(logTag_0, "tmm_delete_groupmember", toSqlLiteral(regGroupMemberId) + ", " + toSqlLiteral(inviteKey));
	}

	/**
	 * Adds a group named groupName that this device owns (NewID is its id, rs_data its row of the
	 * group register), or deletes the group groupId.
	 */
	public DbResult insertOrDeleteGroup(Long groupId, String groupName) {
		final String logTag_0 = logTag2.concat(".DB_TMM_InsertOrDelete_Group: ");
		// The group name is passed through toSqlLiteralWithLimit with 40, even when it is null for
		// a delete.
		return callGatewayFunction(logTag_0, "tmm_insertordelete_group", toSqlLiteral(groupId) + ", " + toSqlLiteralWithLimit(groupName, 40));
	}

	/**
	 * A new subscription key of the group, which another group enters to link to it: NewID is the
	 * link's id, rs_data holds SubscriptionKey and Expiry_ms.
	 */
	public DbResult groupLinkInvite(LevActivity_Main.MobilityGroup group) {
		final String logTag_0 = logTag2.concat(".DB_TMM_GroupLinkInvite: ");
		// Only the group id is sent; the new key and its expiry come back in rs_data.
		return callGatewayFunction(logTag_0, "tmm_grouplinkinvite", toSqlLiteral(group.groupId));
	}

	/**
	 * Sends a store purchase; the server's ReturnCode, AffectedRows and ResultText go back into
	 * the record.
	 */
	public boolean insertOrUpdatePurchase(LevActivityFrag_Iab.PurchaseRecord purchase) {
		final String logTag_0 = logTag2.concat(".DB_tmm_insertorupdate_tmm_purchase: ");
		StringBuilder result = new StringBuilder("");
		result.append(toSqlLiteral(purchase.sku)).append(", ");
		result.append(toSqlLiteral(purchase.orderId)).append(", ");
		result.append(toSqlLiteral(purchase.purchaseTime)).append(", ");
		result.append(toSqlLiteral(purchase.purchaseState)).append(", ");
		result.append(toSqlLiteral(purchase.token)).append(", ");
		result.append(toSqlLiteral(purchase.payload)).append(", ");
		result.append(toSqlLiteral(purchase.originalJson)).append(", ");
		result.append(toSqlLiteral(purchase.signature));
		DbResult dbResult = callGatewayFunction(logTag_0, "tmm_insertorupdate_tmm_purchase", result.toString());
		// false only when no result came back; a negative ReturnCode still gives true, with the
		// code and text stored in the record.
		if (dbResult == null) return false;
		purchase.returnCode = dbResult.returnCode;
		purchase.resultText = dbResult.resultText;
		// AffectedRows is read from rs_data; with no rows table the record gets 0.
		purchase.affectedRows = (dbResult.dataTable == null) ? 0 : dbResult.dataTable.getIntByName("AffectedRows");
		return true;
	}


 /**
  * The outcome of one server call. The defaults -5 and "Invalid result" are the same values the
  * callers use when the reply lacks a row; newId is filled by callGatewayFunction when rs_out has
  * a NewID column.
  */
 public class DbResult {
		public int returnCode = -5;

		public String resultText = "Invalid result";
		public Long newId = null;
		public DataTable dataTable = null;

		public DbResult (int inCode, String inText) {
			returnCode = inCode;
			resultText = inText;
		}

		public DbResult (int inCode, String inText, DataTable inTable) {
			returnCode = inCode;
			resultText = inText;
			dataTable = inTable;
		}

		public DbResult (int inCode, String inText, Long inLong) {
			returnCode = inCode;
			resultText = inText;
			newId = inLong;
		}

	}

	/**
	 * Gives the five masked values of buildRegisterParameters made with regParamKeyA and full off;
	 * no time text is produced, d1 only masks the values.
	 */
	public String formatTimestamp(long d1) {
		String result = buildRegisterParameters(d1, app.eventQueue.regParamKeyA, false);

		return result;

	}

	/**
	 * Builds the comma separated masked values that open most parameter strings: regIntKey,
	 * TMM_ID, regUserField, lastSyncMs and a hash of paramKeyValue, each XORed with the time mask,
	 * plus regKeyAnid, regKeyB and the second hash when full is set. That gives five values, or
	 * eight when full.
	 */
	public String buildRegisterParameters(long time, String paramKeyValue, boolean full) {
		String logTag = String.format(app.locale, "%s.PostgresSetTMM_RegisterDeviceAppParameters: ", logTag2);

		StringBuilder result = new StringBuilder("");

		Locale locale = app.locale;
		long inKeyValue = app.eventQueue.keyHash1(paramKeyValue);
		long inKeyValue2 = app.eventQueue.keyHash2(paramKeyValue);
		// The first hash is used only when keyMode equals keyModeTwo; in any other mode the second
		// hash goes into the fifth slot as well.
		if (app.eventQueue.keyMode != ActionLog.keyModeTwo) inKeyValue = inKeyValue2;
		// Each value is formatted with app.locale and the %d pattern, so the digits follow that
		// locale.
		result.append(String.format(locale, "%d", mixUserKey(app.eventQueue.regIntKey, time))).append(", ");

		result.append(String.format(locale, "%d", mixTmmId(app.eventQueue.tmmId, time))).append(", ");

		result.append(String.format(locale, "%d", mixUserKey(app.eventQueue.regUserField, time))).append(", ");

		result.append(String.format(locale, "%d", mixUserKey(app.eventQueue.lastSyncMs, time))).append(", ");

		result.append(String.format(locale, "%d", mixUserKey(inKeyValue, time)));

		if (full) {

			result.append(", ");
			// The full set adds three more values, and the second hash comes last whatever the key
			// mode is.
			result.append(String.format(locale, "%d", mixUserKey(app.eventQueue.regKeyAnid, time))).append(", ");
			result.append(String.format(locale, "%d", mixUserKey(app.eventQueue.regKeyB, time))).append(", ");
			result.append(String.format(locale, "%d", mixUserKey(inKeyValue2, time)));
		}
		String param = result.toString();
		return param;
	}

	@Override
	public void finalize() {
		super.finalize();
	}
}
