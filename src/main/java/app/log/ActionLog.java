package app.log;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.Manifest;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Base of the application class. It holds the logger, the preferences and the locale, the log
 * methods, the settings of the database gateway, and the state of this device.
 */
public class ActionLog extends Application
{
    public static final String TAG = "ActionLog";

    // Log categories: the third argument of the log calls.
    public static final int CATEGORY_CLICK = 1;
    public static final int CATEGORY_ACTION = 2;
    public static final int CATEGORY_TOGGLE = 3;
    public static final int CATEGORY_VIEW = 4;
    public static final int CATEGORY_DIALOG = 5;
    public static final int CATEGORY_HELP = 6;
    public static final int CATEGORY_SYSTEM = 7;
    public static final int CATEGORY_CONSENT = 8;

    // click and press codes
    public static final int BUTTON_PRESS = CATEGORY_CLICK;
    public static final int buttonPress = CATEGORY_CLICK;
    public static final int TYPE_BUTTON = CATEGORY_CLICK;
    public static final int ACTION_CLICK = CATEGORY_CLICK;
    public static final int EVENT_CLICK = CATEGORY_CLICK;
    public static final int CLICK = CATEGORY_CLICK;
    public static final int PRESS_EVENT = CATEGORY_CLICK;
    public static final int PRESSED = CATEGORY_CLICK;
    public static final int TAP_ACTION = CATEGORY_CLICK;
    public static final int BUTTON_PRESSED = CATEGORY_CLICK;
    public static final int buttonAction = CATEGORY_CLICK;
    public static final int aaComponentUserClick = CATEGORY_CLICK;
    public static final int CLICK_ACTION = CATEGORY_CLICK;
    public static final int TAP = CATEGORY_CLICK;
    public static final int clickEvent = CATEGORY_CLICK;
    public static final int TYPE_CLICK = CATEGORY_CLICK;
    public static final int CLICK_CODE = CATEGORY_CLICK;
    public static final int SAVE_CLICK = CATEGORY_CLICK;
    public static final int aaComponentClick = CATEGORY_CLICK;

    // action, source and level codes
    public static final int UI_ACTION = CATEGORY_ACTION;
    public static final int USER_ACTION = CATEGORY_ACTION;
    public static final int ACTION = CATEGORY_ACTION;
    public static final int ACTION_EVENT = CATEGORY_ACTION;
    public static final int actionLevel = CATEGORY_ACTION;
    public static final int TYPE_ACTION = CATEGORY_ACTION;
    public static final int NORMAL = CATEGORY_ACTION;
    public static final int LEVEL_ACTION = CATEGORY_ACTION;
    public static final int sourceAction = CATEGORY_ACTION;
    public static final int GENERAL = CATEGORY_ACTION;
    public static final int defaultLevel = CATEGORY_ACTION;
    public static final int actionCategory = CATEGORY_ACTION;
    public static final int Source_App_Default = CATEGORY_ACTION;
    public static final int LOG_ACTION = CATEGORY_ACTION;
    public static final int ACTION_CODE = CATEGORY_ACTION;
    public static final int NEUTRAL_ACTION = CATEGORY_ACTION;
    public static final int SEARCH_CONTACTS = CATEGORY_ACTION;
    public static final int ACTION_JOIN = CATEGORY_ACTION;
    public static final int logLevel = CATEGORY_ACTION;
    public static final int ACTION_SETUP = CATEGORY_ACTION;
    public static final int LOG_SETTING_CHANGE = CATEGORY_TOGGLE;
    public static final int LOG_BUTTON_PRESS = CATEGORY_CLICK;
    public static final int ACTION_BUY_PRESSED = CATEGORY_CLICK;
    public static final int ACTION_TOGGLE = CATEGORY_TOGGLE;
    public static final int TOGGLE = CATEGORY_TOGGLE;
    public static final int viewModeAction = CATEGORY_VIEW;
    public static final int VIEW_LEVEL = CATEGORY_VIEW;
    public static final int sourceScreen = CATEGORY_VIEW;
    public static final int screenName = CATEGORY_VIEW;
    public static final int DIALOG_ACTION = CATEGORY_DIALOG;
    public static final int dialogAction = CATEGORY_DIALOG;
    public static final int CATEGORY = CATEGORY_SYSTEM;

    // system events, logged with CATEGORY
    public static final int BATTERY_LOW = 101;
    public static final int BATTERY_OKAY = 102;
    public static final int AIRPLANE_ON = 103;
    public static final int AIRPLANE_OFF = 104;
    public static final int SHUTDOWN = 105;

    // consent records: level, then category
    public static final int LEVEL_FIRST_TIME = 1;
    public static final int LEVEL_CONSENT = 2;
    public static final int CONSENT_LOG = CATEGORY_CONSENT;
    public static final int CATEGORY_GRANT_FIRST_TIME = 201;
    public static final int CATEGORY_GRANTED = 202;
    public static final int CATEGORY_DENIED = 203;
    public static final int CATEGORY_MAP_NO_PUBLIC_TRACKS = 204;
    public static final int CATEGORY_NETWORK_PROBLEM = 205;
    public static final int PRIVACY_GRANTED = 206;
    public static final int PRIVACY_DENIED = 207;
    public static final int TERMS_GRANTED = 208;
    public static final int TERMS_DENIED = 209;

    // warning periods, logged with a warning event
    public static final long WarningActionPeriodMillis = 60L * 60L * 1000L;
    public static final long WarningEmailCooldownMillis = 24L * 60L * 60L * 1000L;

    // kind and state of a stored BLE device
    public static final int DEVICE_KIND = 1;
    public static final int DEVICE_STATE = 1;

    // key mode of a registration
    public static final int keyModeTwo = 2;

    // Setting names for the gateway: a system property, else a SharedPreferences value.
    public static final String GATEWAY_HOSTS_SETTING = "lev.gateway.hosts";
    public static final String GATEWAY_PORTS_SETTING = "lev.gateway.ports";
    public static final String GATEWAY_SSL_SETTING = "lev.gateway.ssl";
    public static final String GATEWAY_STORE_PASS_SETTING = "lev.gateway.storePass";
    public static final String DEFAULT_GATEWAY_HOSTS = "127.0.0.1,127.0.0.1";
    public static final String DEFAULT_GATEWAY_PORTS = "8765,8765";

    public DateTimeHelper dateTimeHelper;
    // the same helper, under the name most neighbours use
    public DateTimeHelper logger;
    // the app itself, under the name the settings dialog logs through
    public final ActionLog systemLog = this;
    public SharedPreferences prefs;
    public Locale locale = Locale.getDefault();
    // the locale SQL is formatted in: plain ASCII digits whatever the user's language
    public final Locale sqlFormat = Locale.US;
    public String logTag = "Lev";
    public Context appContext;
    public boolean loggingEnabled = true;

    public EventQueue eventQueue = new EventQueue();
    // the same queue, under the name the settings dialog uses
    public final EventQueue actionLog = eventQueue;
    // and under the names the member and message dialogs read their settings by
    public final EventQueue settings = eventQueue;
    public final EventQueue tutorSettings = eventQueue;
    public PermissionState permissionState = new PermissionState();
    public DeviceInfo myDevice;
    public DeviceInfo deviceInfo = new DeviceInfo();
    // the same device info, under the name the member tiles read it by
    public DeviceInfo myDeviceInfo = deviceInfo;
    public TmmInfo tmmInfo = new TmmInfo();
    public DisplayMetrics displayMetrics;
    public AppCompatActivity currentActivity;
    public View rootView;
    public PowerManager powerManager;
    public String packageName = "";
    public String privacyGroups = "";
    public String activeGroupIds = "";
    public String groupKey = "LevGroupKey";
    public boolean isUserView = false;
    // the group page shows the group links tile in place of the history tile when this is set
    public boolean useGroupLinks = false;
    // the settings, under the names the group page reads its activity report and member options by
    public final EventQueue featureFlags = eventQueue;
    public final EventQueue memberOptions = eventQueue;
    public final Theme theme = new Theme();

    /**
     * The looks the group page gives its toggles.
     */
    public class Theme
    {
        // the text appearance of the place toggle: the platform's own button text
        public int placeToggleStyle = android.R.style.TextAppearance_Widget_Button;
    }
    // the new group page hides both menus, the right menu or the join and add group buttons when
    // these are set, and shows its test views in test mode
    public boolean menusHidden = false;
    public boolean rightMenuHidden = false;
    public boolean groupButtonsHidden = false;
    public boolean testMode = false;
    public String defaultStartUrl = "";

    // language chosen in the settings
    public Locale prefLocale;
    public String prefLanguage;
    public String prefCountry;

    // this installation
    public String appId;
    public int appUid;
    public String pkgName = "";
    public String packageKey;
    public String appLabel;
    public int versionCode;
    public String versionName;
    public Double appVersionBoxed;
    public String buildTimestamp;
    public String versionLabel;
    public boolean deviceReady = false;

    // sent to the server with the registration, the activation and the heartbeat
    public String userId = "";
    public String extraInfo = "";
    public int activationStat1, activationStat2, activationStat3, activationStat4, activationStat5, activationStat6;
    public boolean heartbeatSent = false;
    public TimeZone timeZone;

    // the monitor service's state
    public boolean heartbeatRunning = false;
    public boolean isUrgentHeartbeat = false;
    public long heartbeatInhibitedUntilMs = 0L;
    public boolean groupsReloadPending = false;
    public boolean groupEditing = false;
    public boolean blueMaestroEnabled = false;
    public int systemLogMode = 0;
    public int locationCheckCount = 0;
    public int locationCheckLimit = 0;

    // the location tracker's settings, read from the preferences by the tracker and the service
    public int loggingMode = 0;
    public int activeShiftCount = 0;
    public int activeJobCount = 0;
    public boolean skipSmallMovements = false;
    public int gpsMinSecs = 10;
    public int gpsMinMeters = 20;
    public String machineName = "";
    public String regAccountId = "";
    public String registrationId = "";

    // database gateway
    public Config config;
    public NetState netState = new NetState();
    public final NetState connectivity = netState;
    public final NetState netMonitor = netState;
    public BatteryMonitor batteryMonitor = new BatteryMonitor();
    public ConnectionOptions connectionOptions = new ConnectionOptions();
    public Client client = new Client();
    public boolean verbose = false;
    public boolean useSsl = false;
    public String storePass;
    public String[] hosts;
    public int[] ports;
    public int currentHostIndex = 0;
    public int connectTimeout = 8000;
    public int readTimeout = 16000;
    public SSLSocketFactory sslSocketFactory;
    public SocketFactory socketFactory;

    @Override
    public void onCreate()
    {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        appContext = getApplicationContext();
        dateTimeHelper = new DateTimeHelper(this);
        logger = dateTimeHelper;
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        packageName = getPackageName();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        blueMaestroEnabled = bluetoothManager != null && bluetoothManager.getAdapter() != null
                && bluetoothManager.getAdapter().isEnabled();
        myDevice = deviceInfo;
        storePass = setting(GATEWAY_STORE_PASS_SETTING, "");
        permissionState.refresh();
        connectSession(pendingRequest);
    }

    public void initTimeZone(ActionLog app)
    {
        app.timeZone = TimeZone.getDefault();
    }

    /**
     * The start page the server names; kept for the next start. An empty name keeps the current one.
     */
    public void setServerUrl(String url)
    {
        if (url == null || url.length() == 0)
            return;
        defaultStartUrl = url;
        prefs.edit().putString("DefaultStartURL", defaultStartUrl).apply();
    }

    public void onServiceDestroyed(String tag)
    {
        logEvent(tag, "Service destroyed");
    }

    public Object valueOrDefault(Object value, Object defaultValue)
    {
        return (value == null) ? defaultValue : value;
    }

    public String ifNull(String value, String defaultValue) { return (String) valueOrDefault(value, defaultValue); }

    public Context getAppContext()
    {
        return getApplicationContext();
    }

    /**
     * A setting: the system property of that name, else the stored preference, else the default.
     */
    public String setting(String name, String defaultValue)
    {
        String value = System.getProperty(name);
        if (value == null && prefs != null)
            value = prefs.getString(name, defaultValue);
        return (value == null) ? defaultValue : value;
    }

    //---------------------------------------------------------------------------------
    // Errors
    //---------------------------------------------------------------------------------
    public void logException(String tag, Exception e, Object extra)
    {
        String text = String.format(locale, "%s Exception: %s", tag, (e == null) ? "null" : e.getMessage());
        Log.e(logTag, text, e);
        if (dateTimeHelper != null)
            dateTimeHelper.log(text);
    }

    public void logException(String tag, Exception e)          { logException(tag, e, null); }
    public void logError(String tag, Exception e, Object extra) { logException(tag, e, extra); }
    public void logError(String tag, Exception e)              { logException(tag, e, null); }
    public void logError(String tag, String text, Object a, Object b) { logEvent(tag, text, a, b); }
    public void reportException(String tag, Exception e, Object extra) { logException(tag, e, extra); }
    public void reportException(String tag, Exception e)       { logException(tag, e, null); }
    public void handleException(String tag, Exception e, Object extra) { logException(tag, e, extra); }
    public void logErrorDetail(String tag, Exception e, Object extra) { logException(tag, e, extra); }

    //---------------------------------------------------------------------------------
    // Events and messages
    //---------------------------------------------------------------------------------
    public void logEvent(String tag, String text, Object category, Object detail)
    {
        if (dateTimeHelper == null)
            return;
        if (category == null && detail == null)
            dateTimeHelper.logPair(tag, text);
        else
            dateTimeHelper.logPair(tag, String.format(locale, "%s [%s/%s]", text, category, detail));
    }

    public void logEvent(String tag, String text, Object category) { logEvent(tag, text, category, null); }
    public void logEvent(String tag, String text)              { logEvent(tag, text, null, null); }
    public void logMessage(String tag, String text, Object a, Object b) { logEvent(tag, text, a, b); }
    public void reportWarning(String tag, String text, Object a, Object b) { logEvent(tag, text, a, b); }
    public void logWarning(String tag, String text)            { logEvent(tag, text, null, null); }
    public void showWarning(String tag, String text)           { logEvent(tag, text, null, null); }

    //---------------------------------------------------------------------------------
    // User actions: tag, text, category and the id of the view pressed
    //---------------------------------------------------------------------------------
    public void logAction(String tag, String text, int category, int viewId) { logEvent(tag, text, category, viewId); }
    public void logAction(String tag, String text, int category) { logEvent(tag, text, category, null); }
    public void logClick(String tag, String text, int category, int viewId) { logAction(tag, text, category, viewId); }
    public void logButtonPress(String tag, String text, int category, int viewId) { logAction(tag, text, category, viewId); }
    public void logUserAction(String tag, String text, int category, int viewId) { logAction(tag, text, category, viewId); }
    public void logUiAction(String tag, String text, int category, int viewId) { logAction(tag, text, category, viewId); }
    public void logViewAction(String tag, String text, int category, int viewId) { logAction(tag, text, category, viewId); }
    public void logViewEvent(String tag, String text, int category, int viewId) { logAction(tag, text, category, viewId); }
    public void recordClick(String tag, String text, int category, int viewId) { logAction(tag, text, category, viewId); }
    public void recordAction(String tag, String text, int category, int viewId) { logAction(tag, text, category, viewId); }
    public void logActionWithId(String tag, String text, int category, int viewId) { logAction(tag, text, category, viewId); }

    //---------------------------------------------------------------------------------
    // Group ids and privacy groups, kept in the preferences
    //---------------------------------------------------------------------------------
    public void saveGroupIds(String groupIds)
    {
        activeGroupIds = groupIds;
        prefs.edit().putString("MyActiveGroupIDs", groupIds).apply();
    }

    public void savePrivacyGroups(String groups)
    {
        privacyGroups = groups;
        prefs.edit().putString("PrivacyGroups", groups).apply();
    }

    /**
     * True when the user has chosen to share the location with every group, whatever each
     * group's own privacy flags say.
     */
    public boolean isPrivacyOverridden()
    {
        return prefs.getBoolean("PrivacyOverride", false);
    }

    /**
     * The permissions the screens read without asking for them; checked at the start and again
     * when the main screen gets an answer to a permission request.
     */
    public class PermissionState
    {
        public boolean hasPhonePermission;

        public void refresh()
        {
            hasPhonePermission = ContextCompat.checkSelfPermission(ActionLog.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * This installation's unique id (ADUID), sent with the registration and shown in the logo
     * header: made once, kept in the preferences under pendingRequest, and held in sessionHandle
     * and deviceInfo.appDeviceUniqueId once it is known.
     */
    public String sessionHandle;
    public String pendingRequest = "AppDeviceUniqueID";

    public void connectSession(String key)
    {
        String id = prefs.getString(key, null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        deviceInfo.appDeviceUniqueId = id;
        sessionHandle = id;
    }

    /**
     * Keeps what the background scan last read from a BLE sensor, under its address: the
     * device's JSON, its kind and its state.
     */
    public void storeDevice(String address, String json, int kind, int state)
    {
        String key = "BleDevice." + address;
        prefs.edit().putString(key, json).putInt(key + ".kind", kind).putInt(key + ".state", state).apply();
    }

    /**
     * Text that identifies this installation to the server: the key, the device and the time.
     */
    public String createDeviceInfo(String key, long timeMs)
    {
        return String.format(locale, "%s;%s;%s;%d;%d", key, Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT, timeMs);
    }

    //---------------------------------------------------------------------------------
    // Database gateway
    //---------------------------------------------------------------------------------

    /**
     * Reads the gateway hosts and ports from the settings (comma separated), on this machine
     * unless set otherwise. Hosts and ports are paired by position; a missing host or port takes
     * the last one given.
     */
    public void configureHosts()
    {
        String[] hostList = setting(GATEWAY_HOSTS_SETTING, DEFAULT_GATEWAY_HOSTS).split(",");
        String[] portList = setting(GATEWAY_PORTS_SETTING, DEFAULT_GATEWAY_PORTS).split(",");
        // At least two entries, a primary and a fallback: one host given serves as both.
        int count = Math.max(2, hostList.length);
        hosts = new String[count];
        ports = new int[count];
        for (int i = 0; i < count; i++)
        {
            hosts[i] = hostList[Math.min(i, hostList.length - 1)].trim();
            ports[i] = Integer.parseInt(portList[Math.min(i, portList.length - 1)].trim());
        }
        useSsl = Boolean.parseBoolean(setting(GATEWAY_SSL_SETTING, "false"));
        currentHostIndex = 0;
    }

    /**
     * A host failed: the next connection tries the next host.
     */
    public void reportHostFailure(int hostIndex, String reason)
    {
        logEvent(TAG + ".reportHostFailure: ", String.format(locale, "host[%d] %s", hostIndex, reason));
        if (hosts != null && hosts.length > 0)
            currentHostIndex = (hostIndex + 1) % hosts.length;
    }

    public android.net.NetworkInfo activeNetworkInfo()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm == null) ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The network: whether to look for one before talking to the server, whether to test the
     * gateway connection (else the database connection), and the network state of this device.
     */
    public class NetState
    {
        public boolean checkConnection = true;
        public boolean testGateway = true;

        public boolean isConnected(Context context)
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return isConnected((cm == null) ? null : cm.getActiveNetworkInfo());
        }

        public boolean isConnected(android.net.NetworkInfo active)
        {
            return active != null && active.isConnected();
        }

        /**
         * Reads the active network, the operator and, unless location is denied (Android then
         * hides it), the Wi-Fi name into this device's network and wifi info.
         */
        public void refresh(boolean locationDenied)
        {
            android.net.NetworkInfo active = activeNetworkInfo();
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            android.net.wifi.WifiInfo wifiNow = (wm == null) ? null : wm.getConnectionInfo();
            for (DeviceInfo device : new DeviceInfo[] { deviceInfo, myDevice })
            {
                if (device == null)
                    continue;
                DeviceInfo.NetworkInfo net = device.network;
                net.type = (active == null) ? -1 : active.getType();
                net.typeName = (active == null) ? "NONE" : active.getTypeName();
                net.networkType = net.type;
                net.signalLevel = net.type;
                net.networkState = isConnected(active) ? 1 : 0;
                net.roaming = (active != null) && active.isRoaming();
                net.operatorName = (tm == null) ? "" : tm.getNetworkOperatorName();
                net.networkName = net.carrierName = net.operatorName;
                if (wifiNow != null)
                {
                    device.wifi.wifiSsid = locationDenied ? "" : wifiNow.getSSID();
                    device.wifi.wifiSignal = WifiManager.calculateSignalLevel(wifiNow.getRssi(), 5);
                }
                net.strNetInfoDataOnly = String.format(locale, "%s %s", net.typeName, net.networkState == 1 ? "connected" : "not connected");
                net.strNetInfo = String.format(locale, "%s\n%s%s\n%s", net.strNetInfoDataOnly, net.operatorName,
                        net.roaming ? " (roaming)" : "", device.wifi.wifiSsid == null ? "" : device.wifi.wifiSsid);
            }
        }
    }

    /**
     * Reads the battery level and status into this device's battery info.
     */
    public class BatteryMonitor
    {
        public void refresh()
        {
            Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null)
                return;
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            for (DeviceInfo device : new DeviceInfo[] { deviceInfo, myDevice })
            {
                if (device == null)
                    continue;
                DeviceInfo.BatteryInfo info = device.batteryInfo;
                info.percent = (level < 0 || scale <= 0) ? 0 : (level * 100) / scale;
                info.status = status;
                info.strBatInfo = String.format(locale, "%d%% %s", info.percent, info.describe(status));
            }
        }
    }

    public static class ConnectionOptions
    {
        public boolean useGateway = true;
    }

    public static class Client
    {
        public Integer id = 1;
    }

    /**
     * The database a connection is made to.
     */
    public static class Config
    {
        public String driver;
        public String server;
        public String database;
        public String table_owner;
        public String username;
        public String password;
        public String url;
        public boolean transactional = false;
        public boolean testGateway = false;
        public boolean multiGateway = false;
        public boolean notifyOn = false;
        public boolean active = false;
    }

    /**
     * The database behind the gateway (PostgreSQL), reached through the gateway hosts.
     */
    public static class ConfigImpl extends Config
    {
        public ConfigImpl()
        {
            driver = "org.postgresql.Driver";
            multiGateway = true;
            testGateway = true;
        }
    }

    /**
     * The server's id for this device.
     */
    public static class TmmInfo
    {
        public Long tmmId = -1L;
    }

    //---------------------------------------------------------------------------------
    // State shared by the app and its service, kept in the preferences
    //---------------------------------------------------------------------------------
    public class EventQueue
    {
        public static final String TAG = "TMMClass";

        // registration and session
        public boolean registered;
        public boolean registeredFlag;
        public boolean registrationPending;
        public boolean activated;
        public boolean licenseExpired;
        public long licenseExpiresMs;
        public String licenseType = "";
        public int appMode;
        public boolean regEnabled;
        public int tmmId = -1;
        public int unregisterId = -1;
        public String pinCode = "";
        public String resultText = "";
        public long regKeyWifi;
        public long regKeyAnid;
        public long regKeyB;
        public long regIntKey;
        public long regUserField;
        public String regParamKeyA = "";
        public String regParamKeyB = "";
        public int keyMode;
        public long sessionStartMs;
        public boolean sessionActive;
        public long lastLoginTime;
        public String deviceManufacturer = Build.MANUFACTURER;
        public String skuListText = "";
        public int minAppBuild;
        public int latestAppBuild;

        // settings of this user
        public boolean smsEnabled;
        public boolean sharingEnabled = true;
        public boolean gpsEnabled = true;
        public boolean sosEnabled;
        public String sosFlag = "SOS_OFF";
        public String sosState = "SOS_OFF";
        public long sosMs;
        public boolean lockEnabled;
        public boolean locked;
        public boolean unlocked;
        public long unlockStartMs;
        public long unlockDurationMs = 15L * 60L * 1000L;
        public boolean mute;
        public boolean showTips = true;
        public boolean showSosOnStartPage;
        public boolean syncSystemLogOnWifiOnly;
        public boolean changePinRequested;
        // the member dialog shows the advanced flags, the message dialog the tutor's buttons
        public boolean showAdvancedFlags;
        public boolean tutorEnabled;

        // application and service state
        public boolean active;
        public boolean applicationActive = true;
        public boolean newAppActive = true;
        public boolean serviceEnabled = true;
        public boolean serviceStarted;
        public boolean serviceRunning;
        public boolean enabled = true;
        // the member options (showing all members) are allowed while connected
        public boolean allowed = true;
        public boolean started;
        public boolean running;
        public boolean ready;
        public boolean connected;
        public boolean optimising;
        public boolean onBattery;
        public boolean applyBatteryOptimisation;
        public boolean blueMaestroScanning;
        public boolean skipSmallMovementsEnabled;
        public boolean smallMovement;
        public boolean pendingSave;
        public String deviceInfo;

        // refresh timing
        public int refreshSeconds = 60;
        public long intervalSeconds = 60L;
        public long intervalMs = 60000L;
        public long batteryIntervalMs = 15L * 60L * 1000L;
        public Long lastTmrRefreshMs;
        public long heartbeatStartMs;
        public long heartbeatMs = 60000L;
        public long heartbeatSentMs; // when the server last took a heartbeat

        // screen and alerts
        public boolean screenOn = true;
        public long screenOnMs;
        public long screenOffMs;
        public long userPresentMs;
        public long newAlertMs;
        public long lastAlertMs;
        public long localAlertNotificationMs;

        // what the server last reported
        public long lastSyncMs;
        public long lastPlaceMs;
        public long lastTaskMs;
        public long groupCount;
        public long groupChecksum;
        public long placeCount;
        public long placeChecksum;
        public long groupLastUpdateMs;
        public long placeLastUpdateMs;
        public long storyEventLastUpdateMs;
        public long taskTemplateLastUpdateMs;
        public long taskLastUpdateMs;
        public long taskTemplateLastDeleteMs;
        public long localPlacesVersion;
        public long localPlacesStamp;

        // events waiting to be sent
        public ArrayList<String> pendingEvents = new ArrayList<String>();
        public int pendingCount;

        /**
         * A PIN is asked for while the app is locked, unless the unlock period is still running.
         */
        public boolean isPinRequired()
        {
            long now = System.currentTimeMillis();
            return locked && (now < unlockStartMs || now > unlockStartMs + unlockDurationMs);
        }

        public void setUpdateInterval(long seconds)
        {
            intervalSeconds = seconds;
            intervalMs = seconds * 1000L;
            refreshSeconds = (int) seconds;
            prefs.edit().putLong("IntervalSeconds", intervalSeconds).apply();
        }

        public void addScreenEvent(String event)
        {
            addEvent(event);
        }

        public void addAirplaneEvent(String event)
        {
            addEvent(event);
        }

        /**
         * Queues an event with its time, e.g. "Screen_ON;1700000000000".
         */
        public void addEvent(String event)
        {
            pendingEvents.add(String.format(locale, "%s;%d", event, System.currentTimeMillis()));
            pendingCount = pendingEvents.size();
            logEvent(TAG + ".addEvent: ", event);
        }

        public void setGroupCount(long count)
        {
            groupCount = count;
            prefs.edit().putLong("GroupCount", groupCount).apply();
        }

        public void setSosEnabled(boolean enabled)
        {
            sosEnabled = enabled;
            sosMs = System.currentTimeMillis();
            prefs.edit().putBoolean("SosEnabled", sosEnabled).apply();
        }

        public void setGpsEnabled(boolean enabled)
        {
            gpsEnabled = enabled;
            prefs.edit().putBoolean("GpsEnabled", gpsEnabled).apply();
        }

        public void setSession(boolean isActive, long startMs)
        {
            sessionActive = isActive;
            sessionStartMs = startMs;
            prefs.edit().putBoolean("SessionActive", sessionActive).putLong("SessionStart_ms", sessionStartMs).apply();
        }

        public void setUserSettings(String pin, boolean sms, boolean sharing)
        {
            pinCode = pin;
            smsEnabled = sms;
            sharingEnabled = sharing;
            prefs.edit().putBoolean("SmsEnabled", smsEnabled).putBoolean("SharingEnabled", sharingEnabled).apply();
        }

        /**
         * Keeps a new PIN: from now on the app is locked and the start asks for it.
         */
        public void setPinCode(String pin)
        {
            pinCode = pin;
            locked = lockEnabled = true;
            changePinRequested = false;
            prefs.edit().putString("PinCode", pinCode).putBoolean("LockEnabled", lockEnabled).apply();
            persistUnlock(false, 0L);
        }

        public void persistUnlock(boolean isUnlocked, long startMs)
        {
            unlocked = isUnlocked;
            unlockStartMs = startMs;
            prefs.edit().putBoolean("Unlocked", unlocked).putLong("UnlockStart_ms", unlockStartMs).apply();
        }

        public void saveGroupSyncMs(long syncMs)
        {
            prefs.edit().putLong("GroupSync_ms", syncMs).apply();
        }

        public void savePlaceSyncMs(long syncMs)
        {
            prefs.edit().putLong("PlaceSync_ms", syncMs).apply();
        }

        public void setTmmIdText(String text)
        {
            tmmId = Integer.parseInt(text.trim());
            tmmInfo.tmmId = (long) tmmId;
            client.id = tmmId;
            // this device's own ids, kept where the app's start reads them
            myDevice.deviceId = myDevice.memberId = myDevice.tmmId = (long) tmmId;
            prefs.edit().putInt("TMM_ID", tmmId).putString("RegDeviceID", text.trim()).apply();
        }

        public void setIabProducts(String products)
        {
            skuListText = products;
        }

        public void setAppBuilds(int minBuild, int latestBuild)
        {
            minAppBuild = minBuild;
            latestAppBuild = latestBuild;
        }

        /**
         * Stores the licence the server answered with: the registration key, the expiry (UTC,
         * "yyyy-MM-dd HH:mm:ss"), type, app mode, whether registration is enabled, and the
         * heartbeat period. The licence counts as expired unless its expiry is after now.
         */
        public void setLicense(long key, String expires, String type, int mode, int enabled, long hbMs)
        {
            regIntKey = key;
            Timestamp expiresAt = (expires == null) ? null : dateTimeHelper.parseDateUtc(expires, "yyyy-MM-dd HH:mm:ss", "UTC");
            licenseExpiresMs = (expiresAt == null) ? 0L : expiresAt.getTime();
            licenseExpired = licenseExpiresMs <= System.currentTimeMillis();
            licenseType = type;
            appMode = mode;
            regEnabled = (enabled != 0);
            if (hbMs > 0)
                heartbeatMs = hbMs;
            prefs.edit().putLong("RegIntKey", regIntKey).putLong("LicenseExpires_ms", licenseExpiresMs)
                .putString("LicenseType", licenseType).putInt("AppMode", appMode).apply();
            logEvent(TAG + ".setLicense: ", String.format(locale, "expires=%s type=%s expired=%s", expires, type, licenseExpired));
        }

        /**
         * Keeps the registration keys and the registration state.
         */
        public void saveRegKey(long key, boolean isRegistered, boolean isPending)
        {
            regKeyB = key;
            registered = isRegistered;
            registrationPending = isPending;
            prefs.edit().putLong("RegKeyB", regKeyB).putLong("RegKeyWifi", regKeyWifi).putLong("RegKeyAnid", regKeyAnid)
                .putBoolean("IsRegistered", registered).apply();
        }

        public long keyHash1(String text) { return keyHash(text, 0); }
        public long keyHash2(String text) { return keyHash(text, 8); }

        /**
         * Eight bytes, from offset, of the SHA-256 of the text (UTF-8); null hashes as "".
         */
        private long keyHash(String text, int offset)
        {
            try
            {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest((text == null ? "" : text).getBytes("UTF-8"));
                return ByteBuffer.wrap(digest).getLong(offset);
            }
            catch (Exception e)
            {
                logException(TAG + ".keyHash: ", e, null);
                return 0L;
            }
        }

        public void setShowTips(boolean show)
        {
            showTips = show;
            prefs.edit().putBoolean("ShowTipMenu", showTips).apply();
        }

        public void setMuteNotifications(boolean isMuted)
        {
            mute = isMuted;
            prefs.edit().putBoolean("MuteNotifications", mute).apply();
        }

        public void setUpdateIntervalSeconds(long seconds) { setUpdateInterval(seconds); }

        /**
         * The heartbeat is due once a whole interval has passed since it last started.
         */
        public boolean heartbeatDue()
        {
            return System.currentTimeMillis() >= heartbeatSentMs + heartbeatMs;
        }

        public void clearRegistration()
        {
            registered = false;
            registeredFlag = false;
            registrationPending = false;
            activated = false;
            tmmId = -1;
            tmmInfo.tmmId = -1L;
            client.id = tmmId;
            saveState();
        }

        public void updateState()
        {
            saveState();
        }

        public void saveState()
        {
            prefs.edit()
                .putBoolean("IsRegistered", registered)
                .putBoolean("newAppActive", applicationActive)
                .putBoolean("ServiceEnabled", serviceEnabled)
                .putBoolean("LockEnabled", lockEnabled)
                .putInt("TMM_ID", tmmId)
                .putLong("IntervalSeconds", intervalSeconds)
                .putLong("LastSync_ms", lastSyncMs)
                .apply();
        }

        public void loadState()
        {
            registered = prefs.getBoolean("IsRegistered", registered);
            activated = registered; // a device is stored as registered once the server has activated it
            applicationActive = prefs.getBoolean("newAppActive", applicationActive);
            active = applicationActive;
            serviceEnabled = prefs.getBoolean("ServiceEnabled", serviceEnabled);
            lockEnabled = prefs.getBoolean("LockEnabled", lockEnabled);
            locked = lockEnabled;
            pinCode = prefs.getString("PinCode", pinCode);
            unlocked = prefs.getBoolean("Unlocked", unlocked);
            unlockStartMs = prefs.getLong("UnlockStart_ms", unlockStartMs);
            sosEnabled = prefs.getBoolean("SosEnabled", sosEnabled);
            sosState = prefs.getString("SOS", sosState);
            gpsEnabled = prefs.getBoolean("GpsEnabled", gpsEnabled);
            smsEnabled = prefs.getBoolean("SmsEnabled", smsEnabled);
            sharingEnabled = prefs.getBoolean("SharingEnabled", sharingEnabled);
            tmmId = prefs.getInt("TMM_ID", tmmId);
            tmmInfo.tmmId = (long) tmmId;
            client.id = tmmId;
            regIntKey = prefs.getLong("RegIntKey", regIntKey);
            regKeyB = prefs.getLong("RegKeyB", regKeyB);
            regKeyWifi = prefs.getLong("RegKeyWifi", regKeyWifi);
            regKeyAnid = prefs.getLong("RegKeyAnid", regKeyAnid);
            licenseExpiresMs = prefs.getLong("LicenseExpires_ms", licenseExpiresMs);
            licenseExpired = licenseExpired || licenseExpiresMs <= System.currentTimeMillis();
            showTips = prefs.getBoolean("ShowTipMenu", showTips);
            showAdvancedFlags = prefs.getBoolean("ShowAdvancedFlags", showAdvancedFlags);
            tutorEnabled = prefs.getBoolean("TutorMode", tutorEnabled);
            mute = prefs.getBoolean("MuteNotifications", mute);
            showSosOnStartPage = prefs.getBoolean("ShowSOSonStartPage", showSosOnStartPage);
            syncSystemLogOnWifiOnly = prefs.getBoolean("SyncSystemLogOnWifiOnly", syncSystemLogOnWifiOnly);
            blueMaestroScanning = prefs.getBoolean("BlueMaestroScanning", blueMaestroScanning);
            intervalSeconds = prefs.getLong("IntervalSeconds", intervalSeconds);
            intervalMs = intervalSeconds * 1000L;
            lastSyncMs = prefs.getLong("LastSync_ms", lastSyncMs);
        }
    }

    /**
     * A device: this one (myDevice) or a member's (LocatedDevice).
     */
    public class DeviceInfo
    {
        public Long deviceId;
        public Long memberId;
        public Long tmmId;
        public String appDeviceUniqueId;
        public String serialNumber;
        public String levDeviceId;
        public String hardwareA;
        public String hardwareB;
        public String hardwareC;
        public String groupName;
        public Long userLimit;
        // The app's own device objects are made in onCreate, once the package manager can answer.
        public boolean hasBlueMaestro = getBaseContext() != null
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        public Long sentTime;
        public Long heardTime;
        public Integer statusCode;
        public Long statusTime;
        public String deviceName;
        public String deviceLabel;
        public String defaultDeviceLabel;
        public String macAddress = "";
        public boolean isTrusted = false;
        public String label;
        public String alias;
        public String model;
        public String vendor;
        public String serial;
        public String kind;
        public String ownerName;
        public Long ownerId;
        public Long lastSeenMs;
        public Long groupId;
        public Long placeId;
        public String placeName;
        public Long flagA;
        public Long flagB;
        public Long flagC;
        public boolean hasFlagA;
        public boolean isPrivate;
        public String extraNote;
        public String extraLine;
        public boolean hasExtra;
        public Timestamp startedAt;
        public Long valueA;
        public Long valueB;
        public Long valueC;
        public boolean isMyGroup;
        public boolean isGroupOwner;
        public BatteryInfo batteryInfo = new BatteryInfo();
        public EventTimes eventTimes = new EventTimes();
        public MotionMonitor.DeviceStatus motionInfo = new MotionMonitor.DeviceStatus();
        public NetworkInfo network = new NetworkInfo();
        public WifiInfo wifi = new WifiInfo();
        public MotionThresholds thresholds = new MotionThresholds();
        public MotionIntervals motionIntervals = new MotionIntervals();
        // The names the member tiles read these by: the same objects as motionInfo and
        // motionIntervals, and the battery block of a member (see EventColorMapper.parseData).
        public MotionMonitor.DeviceStatus motion = motionInfo;
        public MotionIntervals activityNames = motionIntervals;
        public EventColorMapper battery = new EventColorMapper();
        // what the group page last showed for this device: battery level, signal level, network
        // type and status
        public int batteryLevel;
        public int signalStrength;
        public int deviceType;
        public Status status = new Status();

        public class Status
        {
            public String emoji; // the emoji the member chose
        }

        /**
         * Reads the name and label of this device.
         */
        public void getMyDevice()
        {
            if (deviceName == null || deviceName.isEmpty())
                deviceName = Build.MODEL;
            if (deviceLabel == null)
                deviceLabel = (defaultDeviceLabel == null) ? deviceName : defaultDeviceLabel;
        }

        public void refresh()
        {
            getMyDevice();
        }

        /**
         * Reads the hardware names of this device.
         */
        public void refreshInfo()
        {
            hardwareA = Build.HARDWARE;
            hardwareB = Build.BOARD;
            hardwareC = Build.DEVICE;
            levDeviceId = Build.ID;
            getMyDevice();
        }

        /**
         * Sets the label this device shows and keeps it as its default label, which the app reads
         * again at its next start.
         */
        public void setLabel(String newLabel)
        {
            deviceLabel = newLabel;
            defaultDeviceLabel = newLabel;
            prefs.edit().putString("DeviceLabel", newLabel).putString("MyDefaultDeviceLabel", newLabel).apply();
        }

        public class EventTimes
        {
            public long firstMotionTodayMs;
            public long screenOnWarningMs;
            public long screenOffAfterWarningMs;
        }

        public class BatteryInfo
        {
            public int percent;
            public int status;
            public int prevPercent;
            public int prevStatus;
            public String strBatInfo = "";

            public String describe(int batteryStatus)
            {
                switch (batteryStatus)
                {
                    case BatteryManager.BATTERY_STATUS_CHARGING:     return "Charging";
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:  return "Discharging";
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING: return "Not charging";
                    case BatteryManager.BATTERY_STATUS_FULL:         return "Full";
                    default:                                         return "Unknown";
                }
            }
        }

        public class NetworkInfo
        {
            // the connection type names, by type (ConnectivityManager.TYPE_MOBILE is 0, TYPE_WIFI 1)
            public String[] typeNames = { "MOBILE", "WIFI", "MOBILE_MMS", "MOBILE_SUPL", "MOBILE_DUN", "MOBILE_HIPRI", "WIMAX", "BLUETOOTH", "DUMMY", "ETHERNET" };
            public int type;
            public String typeName = "";
            public String operatorName = "";
            public String networkName;
            public String carrierName;
            public int networkType;
            public boolean roaming;
            public int networkState;
            public int signalLevel;
            public String strNetInfo = "";
            public String strNetInfoDataOnly = "";

            /**
             * Reads a member's network from its row, one value per line: type, type name,
             * operator name, signal level. Returns false, keeping what was read, on bad data.
             */
            public boolean parseData(String data)
            {
                try
                {
                    if (data != null && data.length() > 0)
                    {
                        Scanner scanner = new Scanner(data);
                        if (scanner.hasNextLine())
                            type = Integer.parseInt(scanner.nextLine().trim());
                        if (scanner.hasNextLine())
                            typeName = scanner.nextLine().trim();
                        if (scanner.hasNextLine())
                            operatorName = scanner.nextLine();
                        if (scanner.hasNextLine())
                            signalLevel = Integer.parseInt(scanner.nextLine().trim());
                    }
                    return true;
                }
                catch (Exception ex)
                {
                    logException("ActionLog.NetworkInfo.parseData: ", ex, null);
                    return false;
                }
            }
        }

        public class WifiInfo
        {
            public String wifiSsid;
            public int wifiSignal;
        }

        /**
         * The standard deviation of the motion readings that each state must exceed, with the
         * defaults the user may save: 1 sitting, 2 standing, 3 walking, 4 running (0 is still).
         */
        public class MotionThresholds
        {
            public float runningDefault = 2.0f;
            public float walkingDefault = 1.0f;
            public float standingDefault = 0.3f;
            public float sittingDefault = 0.1f;
            public float runningValue = runningDefault;
            public float walkingValue = walkingDefault;
            public float standingValue = standingDefault;
            public float sittingValue = sittingDefault;
            // any axis moving more than this counts as motion
            public float motionThreshold = sittingDefault;

            public String stateName(int state)
            {
                String[] names = { "still", "sitting", "standing", "walking", "running" };
                return (state >= 0 && state < names.length) ? names[state] : "";
            }
        }

        public class MotionIntervals
        {
            public int lastIndex = 13;
            public String[] labels = new String[14];

            public String formatMotion(int i)
            {
                return labels[i];
            }

            public String labelFor(int i) { return formatMotion(i); }
        }

        /**
         * Battery percent to an index in the battery icon ladder: 0 to 4 while discharging,
         * 5 to 9 while charging.
         */
        public class EventColorMapper
        {
            // A member's battery as its row holds it (see parseData): percent, temperature in
            // tenths of a degree Celsius, health (a BatteryManager.BATTERY_HEALTH_ code), and the
            // index of its icon; isKnown once a battery block was read.
            public int percent;
            public int temperatureTenths;
            public int eventCode;
            public int level;
            public boolean isKnown;

            /**
             * Reads a member's battery from its row, one value per line: percent, temperature
             * (tenths of a degree Celsius), health. Returns isKnown.
             */
            public boolean parseData(String data)
            {
                isKnown = false;
                try
                {
                    if (data != null && data.length() > 0)
                    {
                        Scanner scanner = new Scanner(data);
                        percent = Integer.parseInt(scanner.nextLine().trim());
                        if (scanner.hasNextLine())
                            temperatureTenths = Integer.parseInt(scanner.nextLine().trim());
                        if (scanner.hasNextLine())
                            eventCode = Integer.parseInt(scanner.nextLine().trim());
                        level = mapColor(percent);
                        isKnown = true;
                    }
                }
                catch (Exception ex)
                {
                    logException("ActionLog.EventColorMapper.parseData: ", ex, null);
                }
                return isKnown;
            }

            /**
             * The text of a battery health code; good and unknown have none.
             */
            public String getEventText(int health)
            {
                switch (health)
                {
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:             return "Overheat";
                    case BatteryManager.BATTERY_HEALTH_DEAD:                 return "Dead";
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:         return "Over voltage";
                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:  return "Failure";
                    case BatteryManager.BATTERY_HEALTH_COLD:                 return "Cold";
                    default:                                                 return "";
                }
            }

            public int mapColor(int percent)
            {
                if (percent <= 10) return 0;
                if (percent <= 25) return 1;
                if (percent <= 50) return 2;
                if (percent <= 75) return 3;
                return 4;
            }

            public int mapColorAlt(int percent)
            {
                return 5 + mapColor(percent);
            }
        }
    }

    /**
     * Motion readings of this device.
     */
    public static class MotionMonitor
    {
        public static class DeviceStatus
        {
            public long timeMs;
            public Long accuracy;
            public Double maxRange;
            public Double resolution;
            public Long sampleCount;
            public Double xAvg;
            public Double yAvg;
            public Double zAvg;
            public Double gAvg;
            public Double xStd;
            public Double yStd;
            public Double zStd;
            public Double gStd;
            public String motionSummary;
            public String motionStateStr;
            public String motionChart;
            public Long motionDetected;
            public int motionState;
            public String motionLabel;
            public String motionText;
            public String strSensor;
            public String strMotionInfo = "";
            public LogDatabase.MotionLogTable.MotionLogRow lastMotion;
            public Long motionEventMs;
            public Long lastMotionMs;
            public Long lastMotionTodayMs;
            public Long firstMotionTodayMs;

            // A member's motion as its row holds it (see parseData): the position code, an index
            // into the motion labels (0 no sensor, 1 moving, 2 new position, 3 not moving, then the
            // resting positions), when it was reported, since when the member has been still or
            // moving, and a detail line. The labels are set by the member's device
            // (LocatedDevice.setMemberState).
            public boolean isUnknown = true;
            public boolean isStill;
            public boolean isShown;
            public String unknownText = "";
            public String stateLabel = "";
            public Long stateSince;
            public String stateDetail = "";
            public int activity;
            public Long activityTime;

            /**
             * Reads a member's motion, one value per line: position code, its time (ms), the time
             * the still or moving state began (ms), detail. Returns isShown.
             */
            public boolean parseData(String data)
            {
                isShown = false;
                isUnknown = true;
                try
                {
                    if (data != null && data.length() > 0)
                    {
                        Scanner scanner = new Scanner(data);
                        activity = Integer.parseInt(scanner.nextLine().trim());
                        activityTime = Long.parseLong(scanner.nextLine().trim());
                        stateSince = Long.parseLong(scanner.nextLine().trim());
                        stateDetail = scanner.hasNextLine() ? scanner.nextLine() : "";
                        isUnknown = (activity == 0);
                        isStill = (activity != 1);
                        isShown = true;
                    }
                }
                catch (Exception ex)
                {
                    Log.e("ActionLog", "DeviceStatus.parseData: " + ex);
                }
                return isShown;
            }

            /**
             * One line per axis and for the magnitude: mean and standard deviation.
             */
            @Override
            public String toString()
            {
                return String.format(Locale.US, "n=%d\nx=%s +/-%s\ny=%s +/-%s\nz=%s +/-%s\ng=%s +/-%s",
                        sampleCount, xAvg, xStd, yAvg, yStd, zAvg, zStd, gAvg, gStd);
            }

            /**
             * The magnitude of the readings, e.g. "g=9.81 +/-0.02".
             */
            public String buildSummary()
            {
                return String.format(Locale.US, "g=%.2f +/-%.2f", gAvg == null ? 0.0 : gAvg, gStd == null ? 0.0 : gStd);
            }
        }
    }
}
