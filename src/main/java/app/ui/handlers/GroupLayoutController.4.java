package app.ui.handlers;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import app.advertising.AdvertisementData;
import app.bluetooth.device.BlueMaestroDevice;
import app.bluetooth.device.DeviceRegistry;
import app.log.LogHelper;
import app.log.RepeatTimer;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Member icons grid with its pull-down group sections.
 */
public class GroupLayoutController {
	public static Lev_ThisApplication.Member currentMember;
	public Lev_ThisApplication.Member member;
	public int gridColumns = 4;
	public int largeIconSize = 156;
	public int mediumIconSize = 102;
	public int smallIconSize = 87;
	public MembersSection membersSection = null;
	public PlacesSection placesSection = null;
	public JourneysSection journeysSection = null;
	public MessagesSection messagesSection = null;
	public AlertsSection alertsSection = null;
	public ContactsSection contactsSection = null;
	public SettingsSection settingsSection = null;
	public SharingSection sharingSection = null;
	public HistorySection historySection = null;
	public MapSection mapSection = null;
	public CheckInSection checkInSection = null;
	public ScheduleSection scheduleSection = null;
	public RoutesSection routesSection = null;
	public DevicesSection devicesSection = null;
	public BleScanSection bleScanSection = null;
	public NotesSection notesSection = null;
	public StatusSection statusSection = null;
	public HelpSection helpSection = null;
	public AboutSection aboutSection = null;
	public Context context;
	public Lev_ThisApplication app;
	public LogHelper logger;
	public PanelController controller;
	public Resources resources;
	public LinearLayout mainLayout;
	public LinearLayout topLayout;
	public LinearLayout bottomLayout;
	public LinearLayout contentLayout;
	public GridLayout iconsGrid;
	public GridLayout buttonsGrid;
	public RelativeLayout rootLayout;
	public IconsPanel iconsPanel;
	public ToggleButton menuToggle;

	public class SectionBase{
		public boolean expanded = false;
		public String title = "";
		public LevActivity_Main.GroupRecord host;
		public Drawable icon = null;
		public boolean selected = false;
		public boolean enabled = false;
	}

	/**
	 * Pull-down section that lists BLE sensors found by scanning. deviceList holds one
	 * BluetoothDevice per address, and deviceListLayout holds one list item per listed device.
	 */
	public class BleScanSection extends SectionBase {
		public ScanCallback scanCallback = null;
		public BluetoothAdapter.LeScanCallback leScanCallback = null;
		public RepeatTimer refreshTimer = null;
		public ToggleButton backToggle, clearToggle, sortToggle;
		/**
		 * Timer tick that ends the current scan. Exceptions are logged rather than thrown, so a
		 * failing stop never escapes the timer.
		 */
		public Runnable scanTick = new Runnable() {
			@Override
			public void run() {
				String s = "MemberIconsGrid" + ".tmrScanOnTick.run: ";
				logger.logPair(s, "");
				try {
					setScanning(false);
				} catch (Exception ex) {app.logException(s, ex, null);}
			}
		};
		public GridLayout deviceGrid;
		public GridLayout menuGrid;
		public LinearLayout deviceListLayout;
		public LinearLayout headerLayout;
		public LinearLayout detailLayout;
		public List<BluetoothDevice> deviceList;
		public RelativeLayout headerClosed;
		public String scanLogText;
		public TextView scanLogView;
		public TextView scanListInfoView;
		public TextView openLabel;
		public TextView closedLabel;
		public ToggleButton bleToggle;
		public ToggleButton scanLogToggle;
		public ViewGroup container;
		public boolean scanning;

		public LinearLayout tab1Panel;
		public LinearLayout tab2Panel;
		public LinearLayout tab3Panel;
		public LinearLayout tab4Panel;
		public LinearLayout tab5Panel;
		public LinearLayout tab6Panel;
		public LinearLayout tabsLayout;

		public ToggleButton tabToggle1;
		public ToggleButton tabToggle2;
		public ToggleButton tabToggle3;
		public ToggleButton tabToggle4;
		public ToggleButton tabToggle5;
		public ToggleButton tabToggle6;

		// Adds a scanned device to the device list, or updates its list item when it is already listed
		public static void addDeviceObject(BleScanSection scanSensorsPanel, BluetoothDevice device, int newRSSI, byte[] scanRecord){
			// newDeviceAddress is set true when the address is already in deviceList. False means
			// the device is new.
			AdvertisementData advertisementData;
			boolean newDeviceAddress = false;
			String s = String.format(scanSensorsPanel.outer().app.locale, "%s.addDeviceObject: ", "MemberIconsGrid");
			// check whether the address is already in the device list
			for (BluetoothDevice itemObject: scanSensorsPanel.deviceList) {
				String itemAddress = itemObject.getAddress();
				String address = device.getAddress();
				if (itemAddress.equals(address)) {
					newDeviceAddress = true;
					break;
				}
			}
			try {
				advertisementData = new AdvertisementData(scanRecord);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				advertisementData = null;
			}
			// Only advertisements accepted by BlueMaestroDevice.isValidFrame go on. Anything else
			// is ignored without being listed.
			if (BlueMaestroDevice.isValidFrame(advertisementData.data)) {
				String scanName = advertisementData.localName;
				scanSensorsPanel.outer().logger.logPair(s, "In Device List activity and device is : " +
						device.getAddress() + " and scanned name is : " + scanName + " and BT name is : " + device.getName());
				// fall back to the Bluetooth name
				if ("Unknown".equals(scanName) || scanName == null) {
					scanName = device.getName();
				}
				// retry the Bluetooth name once after a short wait
				if (scanName == null) {
					SystemClock.sleep(1000);
					scanName = device.getName();
				}

				// device version from the advertisement
				byte newVersion = advertisementData.data[3];
				if ("Tempo Disc T".equals(device.getName())) {
					newVersion = 1;
				}
				scanSensorsPanel.outer().logger.logPair(s, "Device name: " + device.getName());
				// GET THE DATABASE DEVICE INSTANCE, CREATE IT IF NECESSARY
				DeviceRegistry deviceRegistry = DeviceRegistry.INSTANCE;
				String deviceAddress = device.getAddress();
				BlueMaestroDevice newDeviceInstance = deviceRegistry.devices.get(deviceAddress);
				// The registry instance is reused only when its version matches. A version change
				// replaces it with a new instance from createDevice.
				if (newDeviceInstance != null && newVersion == newDeviceInstance.version) {
					newDeviceInstance.name = device.getName();
					device.getBondState();
				} else {
					newDeviceInstance = deviceRegistry.createDevice(newVersion, device);
				}
				// A registry view is created only once per address.
				if (deviceRegistry.findView(device.getAddress()) == null) {
					scanSensorsPanel.outer().logger.logPair(s, "Looking for database, none found");
					deviceRegistry.createView(scanSensorsPanel.outer().app.sensorDatabase, newDeviceInstance);
				}
				// Parse the advertisement data
				try {
					newDeviceInstance.parseAdvertisement(scanSensorsPanel.outer().logger.nowUtcMillis(), newRSSI, scanName, advertisementData.data, advertisementData.extra);
				} catch (ArrayIndexOutOfBoundsException e) {
					scanSensorsPanel.outer().logger.logPair(s, String.format(scanSensorsPanel.outer().app.locale, "Device %s (%s) is still in development.",
							device.getAddress(), device.getName()));
				}
				// Already listed: the existing list item is refreshed in place, and no new item is
				// added. If no item is found, nothing is shown for this scan.
				if (newDeviceAddress) {
					scanSensorsPanel.outer().logger.logPair(s, "Device: " + device.getAddress() + " already in list");
					if (scanSensorsPanel.outer().app.sensorDatabase != null) {
						// look for the device's existing list item
						String address = device.getAddress();
						// Finds the child of deviceListLayout whose tag is this address string.
						// itemVG stays non-null only on a match. A null child, a null tag or any
						// exception leaves it null.
						ViewGroup parentVG = scanSensorsPanel.deviceListLayout;
						ViewGroup itemVG = null;
						String zz = String.format("%s.findExistingDeviceViewGroup: ", "MemberIconsGrid");
						final int nChild = parentVG.getChildCount();
						try {
							scanSensorsPanel.outer().logger.logPair(zz, String.format(scanSensorsPanel.outer().app.locale, "parentVG.getClass().getName() == %s",
									parentVG.getClass().getName()));
							scanSensorsPanel.outer().logger.logPair(zz, String.format(scanSensorsPanel.outer().app.locale, "parentVG.getId() == %d %s",
									parentVG.getId(), scanSensorsPanel.outer().resources.getResourceName(parentVG.getId())));
							for (int jj = 0; jj < nChild; jj++) {
								itemVG = (ViewGroup) parentVG.getChildAt(jj);
								if (itemVG == null) {
									scanSensorsPanel.outer().logger.logPair(zz, String.format(scanSensorsPanel.outer().app.locale, "%d:(itemVG == null)", jj));
									break;
								}
								scanSensorsPanel.outer().logger.logPair(zz, String.format(scanSensorsPanel.outer().app.locale, "itemVG.getClass().getName() == %s",
										itemVG.getClass().getName()));
								scanSensorsPanel.outer().logger.logPair(zz, String.format(scanSensorsPanel.outer().app.locale, "itemVG.getId() == %d %s",
										itemVG.getId(), scanSensorsPanel.outer().resources.getResourceName(itemVG.getId())));
								final String itemAddress = (String) itemVG.getTag();
								scanSensorsPanel.outer().logger.logPair(zz, String.format(scanSensorsPanel.outer().app.locale, "itemVG.getTag() == %s",
										(itemAddress == null ? "null" : itemAddress)));
								if (itemAddress == null) {
									scanSensorsPanel.outer().logger.logPair(zz, String.format(scanSensorsPanel.outer().app.locale, "%d:(itemAddress == null)", jj));
									itemVG = null;
								} else if (itemAddress.equals(address)) {
									scanSensorsPanel.outer().logger.logPair(zz, String.format(scanSensorsPanel.outer().app.locale, "%d:(itemAddress.equals(address))", jj));
									break;
								} else {
									itemVG = null;
								}
							}
						} catch (Exception ex) {scanSensorsPanel.outer().app.logException(zz,ex,null);itemVG = null;}
						if (itemVG != null) {
							scanSensorsPanel.outer().logger.logPair(s, "Device: " + device.getAddress() + " found in UI llDeviceList");
							scanSensorsPanel.addDeviceUI(device, newDeviceInstance, itemVG);
						}
					}
				} else {
					scanSensorsPanel.outer().logger.logPair(s, "Device: " + device.getAddress() + " adding new device");
					// The device is counted in deviceList even when there is no sensor database.
					// In that case it gets no list item.
					scanSensorsPanel.deviceList.add(device);
					if (scanSensorsPanel.outer().app.sensorDatabase != null) {
						scanSensorsPanel.addDeviceUI(device,  newDeviceInstance, null);
					}
				}
			}
		}

		/**
		 * Wires every view of the sensors section and starts with scanning off and an empty device
		 * list. Every view id looked up here must exist in rootView, or the cast or the first call
		 * on it fails.
		 */
		public BleScanSection(ViewGroup rootView, LevActivity_Main.GroupRecord groups) {
			String s = String.format("%s.GroupSectionSensors: ", "MemberIconsGrid");
			// API 21 and up use ScanCallback. API 18 to 20 use LeScanCallback. Below API 18
			// neither callback is created.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (scanCallback == null) {
					scanCallback = new BleScanCallback(this, GroupLayoutController.this);
				}
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (leScanCallback == null) {
					leScanCallback = new BleScanCallback2(this, GroupLayoutController.this);
				}
			}

			// INITIALISE
			title = resources.getString(R.string.section_sensors);
			host = groups;
			container = rootView;
			final int minScreenDimensionDp = app.getMinScreenDimensionDp();
			// link UI components for this section
			headerLayout = (LinearLayout) rootView.findViewById(R.id.llGroupSectionSensors);
			headerLayout.setVisibility(View.GONE);
			headerLayout.setOnClickListener(new GroupSensorsClickListener(this, GroupLayoutController.this, s));
			headerLayout.setOnLongClickListener(new SensorsLongClickListener(this, GroupLayoutController.this, s));
			detailLayout = (LinearLayout) rootView.findViewById(R.id.llGroupSectionSensorsDetail);
			detailLayout.setOnClickListener(new SensorsNoOpClickListener(this, GroupLayoutController.this));
			detailLayout.setVisibility(View.GONE);
			deviceGrid = (GridLayout) rootView.findViewById(R.id.gridGroupSectionSensors);
			deviceGrid.setColumnCount(1);
			deviceGrid.removeAllViewsInLayout();
			deviceGrid.setVisibility(View.VISIBLE);
			menuGrid = (GridLayout) rootView.findViewById(R.id.gridGroupSectionSensorsMenu);
			// Menu columns are one per 104 dp of the smaller screen side. For example, 360 dp
			// gives 3 columns.
			menuGrid.setColumnCount(minScreenDimensionDp / 104);
			menuGrid.setVisibility(View.VISIBLE);
			headerClosed = (RelativeLayout) rootView.findViewById(R.id.rlGroupSectionSensorsHeaderClosed);
			headerClosed.setVisibility(View.VISIBLE);
			closedLabel = (TextView) rootView.findViewById(R.id.txtGroupSectionSensorsHeaderClosed);
			closedLabel.setVisibility(View.VISIBLE);
			openLabel = (TextView) rootView.findViewById(R.id.txtGroupSectionSensorsHeaderOpen);
			openLabel.setVisibility(View.VISIBLE);
			// Index 0 of getCompoundDrawables is the left drawable. It is null when none is set.
			icon = openLabel.getCompoundDrawables()[0];
			title = openLabel.getText().toString();
			deviceGrid.invalidate();
			backToggle = (ToggleButton) rootView.findViewById(R.id.tbSensorsBack);
			backToggle.setVisibility(View.GONE);
			backToggle.setOnClickListener(new SensorsBackClickListener(this, GroupLayoutController.this, s));
			scanLogToggle = (ToggleButton) rootView.findViewById(R.id.tbSensorsScanLog);
			scanLogToggle.setVisibility(View.VISIBLE);
			scanLogToggle.setOnClickListener(new VisibilityToggleListener(this, GroupLayoutController.this));
			scanLogView = (TextView) rootView.findViewById(R.id.tvScanLog);
			scanLogText = "";
			scanLogView.setText("");
			scanLogView.setOnClickListener(new VisibilityResetListener(this, GroupLayoutController.this));
			scanLogView.setVisibility(View.GONE);
			// The scan log starts hidden with its toggle unchecked, so the two agree.
			scanLogToggle.setChecked(false);
			deviceListLayout = (LinearLayout) rootView.findViewById(R.id.llDeviceList);
			deviceListLayout.removeAllViews();
			bleToggle = (ToggleButton) rootView.findViewById(R.id.tbSensorsScan);
			bleToggle.setVisibility(View.VISIBLE);
			bleToggle.setOnClickListener(new SensorsScanClickListener(this, GroupLayoutController.this, s));
			clearToggle = (ToggleButton) rootView.findViewById(R.id.tbSensorsClear);
			clearToggle.setVisibility(View.VISIBLE);
			clearToggle.setOnClickListener(new SensorsClearClickListener(this, GroupLayoutController.this));
			sortToggle = (ToggleButton) rootView.findViewById(R.id.tbSensorsSort);
			sortToggle.setVisibility(View.VISIBLE);
			sortToggle.setOnClickListener(new SortSensorsClickListener(this, GroupLayoutController.this, s));
			tabsLayout = (LinearLayout) rootView.findViewById(R.id.llSensorsTabs);
			tabsLayout.setVisibility(View.VISIBLE);
			tab1Panel = (LinearLayout) rootView.findViewById(R.id.llSensorsTabScan);
			tab1Panel.setVisibility(View.GONE);
			tab1Panel.setOnClickListener(new EmptyResultClickListener(this, GroupLayoutController.this));
			scanListInfoView = (TextView) rootView.findViewById(R.id.tvSensorsScanListInfo);
			tab2Panel = (LinearLayout) rootView.findViewById(R.id.llSensorsTabFixed);
			tab2Panel.setVisibility(View.GONE);
			tab3Panel = (LinearLayout) rootView.findViewById(R.id.llSensorsTabPersonal);
			tab3Panel.setVisibility(View.GONE);
			tab3Panel.setOnClickListener(new EmptyResultClickListenerAlt(this, GroupLayoutController.this));
			tab4Panel = (LinearLayout) rootView.findViewById(R.id.llSensorsTabPackage);
			tab4Panel.setVisibility(View.GONE);
			tab5Panel = (LinearLayout) rootView.findViewById(R.id.llSensorsTabVehicle);
			tab5Panel.setVisibility(View.GONE);
			tab6Panel = (LinearLayout) rootView.findViewById(R.id.llSensorsTabMore);
			tab6Panel.setVisibility(View.GONE);

			tabToggle1 = (ToggleButton) rootView.findViewById(R.id.tbSensorsTabScan);
			tabToggle1.setChecked(false);
			tabToggle1.setOnClickListener(new ToggleButtonClickListener(this, GroupLayoutController.this));

			tabToggle2 = (ToggleButton) rootView.findViewById(R.id.tbSensorsTabFixed);
			tabToggle2.setChecked(false);
			tabToggle2.setOnClickListener(new ToggleButtonClick(this, GroupLayoutController.this));

			tabToggle3 = (ToggleButton) rootView.findViewById(R.id.tbSensorsTabPersonal);
			tabToggle3.setChecked(false);
			tabToggle3.setOnClickListener(new ToggleClickListener(this, GroupLayoutController.this));

			tabToggle4 = (ToggleButton) rootView.findViewById(R.id.tbSensorsTabPackage);
			tabToggle4.setChecked(false);
			tabToggle4.setOnClickListener(new ToggleClickListener2(this, GroupLayoutController.this));

			tabToggle5 = (ToggleButton) rootView.findViewById(R.id.tbSensorsTabVehicle);
			tabToggle5.setChecked(false);
			tabToggle5.setOnClickListener(new GroupToggleClickListener(this, GroupLayoutController.this));

			tabToggle6 = (ToggleButton) rootView.findViewById(R.id.tbSensorsTabMore);
			tabToggle6.setChecked(false);
			tabToggle6.setOnClickListener(new ToggleButtonClickListener2(this, GroupLayoutController.this));

			TextView instructionsView = (TextView) rootView.findViewById(R.id.txtGroupSectionSensorsInstructions);

			menuGrid.removeAllViews();
			if (backToggle.getVisibility() == View.VISIBLE) {
				menuGrid.addView(backToggle);
			}
			selectTab(tabToggle1);

			s = "MemberIconsGrid" + ".populateList: ";
			logger.logPair(s, "");
			// deviceList must exist before any scan result arrives, because addDeviceObject
			// iterates it. scanning is still false here, so turnScanOff only logs.
			deviceList = new ArrayList<>();
			turnScanOff();

			s = String.format("%s.renderSensors: ", "MemberIconsGrid");
		}


		/**
		 * Creates a list item when itemVG is null, otherwise rebinds itemVG. Exceptions are
		 * logged. The return value is null if inflation failed, or a partly bound item.
		 */
		public final ViewGroup addDeviceUI(BluetoothDevice device, BlueMaestroDevice device_instance, ViewGroup itemVG) {
			String s = String.format(app.locale, "%s.addDeviceUI: ", "MemberIconsGrid");
			ViewGroup itemView = null;
			try {
				final ViewGroup deviceListLayout = this.deviceListLayout;
				int n = deviceList.size();
				// For example, with 3 devices while scanning this shows "Found 3 devices :
				// Scanning..". With 1 device the "s" is dropped.
				scanListInfoView.setText(String.format(app.locale, "Found %d device%s %s", n, (n == 1 ? "" : "s"), (scanning ? ": Scanning.." : "")));

				if (itemVG == null) {
					itemView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.list_item_sensor, null);
				} else {
					itemView = itemVG;
				}
				appendScanLog(String.format(app.locale, "V%d '%s' rssi = %d", device_instance.version, device_instance.address, device_instance.rssi));

				device_instance.showJson(device_instance.toJson());
				device_instance.setupLinks(controller, itemView);
				device_instance.addToGroupView.setVisibility(View.VISIBLE);
				device_instance.groupLabelView.setVisibility(View.GONE);

				LinearLayout dd = (LinearLayout) itemView.findViewById(R.id.llDeviceListItem);
				// The address string tag is what addDeviceObject matches to find an existing item.
				dd.setTag(device.getAddress());
				String tag = (String)dd.getTag();
				logger.logPair(s, String.format(app.locale, "llDeviceListItem.getTag() == %s", (tag == null ? "null" : tag)));

				RelativeLayout rlDeviceListItem = (RelativeLayout) itemView.findViewById(R.id.rlDeviceListItem);
				// The BluetoothDevice tag is read back by both click handlers.
				rlDeviceListItem.setTag(device);
				rlDeviceListItem.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("MissingPermission")
					@Override
					public void onClick(View v) {
						String s = String.format(app.locale, "%s.rlDeviceListItem.onClick: ", "MemberIconsGrid");
						try {
							// Switches between the add-to-group view and the group label, so
							// exactly one of them is visible. The JSON view is hidden and scanning
							// stops.
							if (device_instance.addToGroupView.getVisibility() == View.GONE) {
								device_instance.addToGroupView.setVisibility(View.VISIBLE);
								device_instance.groupLabelView.setVisibility(View.GONE);
							} else {
								device_instance.addToGroupView.setVisibility(View.GONE);
								device_instance.groupLabelView.setVisibility(View.VISIBLE);
							}
							device_instance.jsonView.setVisibility(View.GONE);
							BluetoothDevice device = (BluetoothDevice) v.getTag();
							logger.logPair(s, device.getName() + " " + device.getAddress());
							turnScanOff();
						} catch (Exception ex) {app.logException(s,ex,null);}
					}
				});
				rlDeviceListItem.setOnLongClickListener(new View.OnLongClickListener() {
					@SuppressLint("MissingPermission")
					@Override
					public boolean onLongClick(View v) {
						String s = String.format(app.locale, "%s.rlDeviceListItem.onLongClick: ", "MemberIconsGrid");
						boolean visible = (device_instance.jsonView.getVisibility() == View.VISIBLE);
						device_instance.jsonView.setVisibility(visible ? View.GONE : View.VISIBLE);
						turnScanOff();
						BluetoothDevice device = (BluetoothDevice) v.getTag();
						logger.logPair(s, device.getName() + " " + device.getAddress());
						return true;
					}
				});
				// Only newly inflated items are attached, at the end of the list. A rebound item
				// keeps its position.
				if (itemVG == null) {
					deviceListLayout.addView(itemView);
				}
			} catch (Exception ex) {app.logException(s,ex,null);}
			return itemView;
		}

		/**
		 * An expired group rebuilds the whole layout instead of opening. Otherwise header and
		 * detail are shown, and the host page is marked open before refresh and toggleDetail run.
		 */
		public void expand() {
			if (host.group.expiresAt < logger.nowUtcMillis()){
				GroupLayoutController.this.refreshLayout();
			} else {
				headerLayout.setVisibility(View.VISIBLE);
				detailLayout.setVisibility(View.VISIBLE);
				GroupLayoutController.this.setViewWidth(headerLayout, ViewGroup.LayoutParams.MATCH_PARENT);
				GroupLayoutController.this.setHeight(headerLayout, ViewGroup.LayoutParams.WRAP_CONTENT);
				expanded = true;
				host.page.setSectionOpen(true);
				host.page.refresh();
				toggleDetail();
				headerLayout.invalidate();
			}
		}
		/**
		 * Safe to call repeatedly. setScanning(false) runs only while scanning is true.
		 */
		public final void turnScanOff() {
			String s = "MemberIconsGrid" + ".BLE_scanning_OFF: ";
			if (scanning) {
				logger.logPair(s, "Turn BLE scanning OFF");
				setScanning(false);
			} else {
				logger.logPair(s, "BLE scanning already OFF");
			}
		}

		public void stopRefreshTimer() {
			String s = "MemberIconsGrid" + ".Stop_tmrScan: ";
			logger.logPair(s, "");
			// Read once into a local, so the null check and stop apply to the same timer.
			RepeatTimer timer = this.refreshTimer;
			if (timer != null) {
				timer.stop();
			}
		}

		public void appendScanLog(String entry) {
			// Newest entries go first. Keeping the first 4000 characters drops the oldest entries,
			// possibly cutting a line in the middle.
			scanLogText = String.format("[%s] %s\n%s", logger.formatMillis(logger.nowUtcMillis(), "HH:mm:ss.SSS"), entry, scanLogText);
			if (scanLogText.length() > 4000) {
				scanLogText = scanLogText.substring(0,4000);
			}
			scanLogView.setText(scanLogText);
		}
	}

}
