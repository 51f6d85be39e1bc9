package app.ui.handlers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.core.content.ContextCompat;
import androidx.gridlayout.widget.GridLayout;
import app.log.AppLogger;
import app.log.RepeatTimer;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;
import java.util.ArrayList;
import java.util.List;

public class GroupLayoutController
{
	public static Lev_ThisApplication.AppSettings sharedDeviceInfo;
	public Lev_ThisApplication.AppSettings deviceInfo;
	public int columnCount = 4;
	public int largeIconSize = 156;
	public int mediumIconSize = 102;
	public int smallIconSize = 87;
	public AlphaSection alphaSection = null;
	public BetaSection betaSection = null;
	public GammaSection gammaSection = null;
	public DeltaSection deltaSection = null;
	public EpsilonSection epsilonSection = null;
	public ZetaSection zetaSection = null;
	public EtaSection etaSection = null;
	public ThetaSection thetaSection = null;
	public IotaSection iotaSection = null;
	public EmojiSection emojiSection = null;
	public FavouritesSection favouritesSection = null;
	public MembersSection membersSection = null;
	public ContactsSection contactsSection = null;
	public BleScanSection bleScanSection = null;
	public KappaSection kappaSection = null;
	public LambdaSection lambdaSection = null;
	public MuSection muSection = null;
	public NuSection nuSection = null;
	public XiSection xiSection = null;
	public Lev_ThisApplication app;
	public AppLogger logger;
	public GroupPage groupPage;
	public Resources resources;
	public LinearLayout pageLayout;
	public LinearLayout sectionsLayout;
	public LinearLayout menuLayout;
	public GridLayout memberIconsGrid;
	public RelativeLayout headerView;
	public MemberIconsHelper iconsHelper;
	public ToggleButton menuToggle;

	/**
	 * Sections are inner classes so they can use the controller's app, logger and resources. They
	 * can only be created through a controller instance.
	 */
	public class SectionBase
	{
		public boolean isExpanded = false;

		public String title = "";
		public Drawable icon = null;
		public boolean isSelected = false;
		public boolean isEnabled = false;

		public LevActivity_Main.MobilityGroup host;

	}

	public class BleScanSection extends SectionBase
	{

		public ViewGroup container;

		public RelativeLayout headerClosed = null;
		public TextView closedLabel = null;
		public TextView openLabel = null;
		public LinearLayout headerLayout;
		public LinearLayout detailLayout;

		public ToggleButton bleToggle;

		public boolean isScanning;
		public RepeatTimer refreshTimer = null;
		/**
		 * Posted through the refresh timer's Handler. Exceptions are reported here because one
		 * thrown out of a Handler callback would end the app's main thread.
		 */
		public Runnable scanTick = new Runnable()
		{
			@Override
			public void run()
			{
				String ravenTag = "MemberIconsGrid".concat(".tmrScanOnTick.run: ");
				logger.append(ravenTag, "");
				try
				{
					setScanning(false);
				}
				catch (Exception ex)
				{
					app.reportException(ravenTag, ex, null);
				}
			}
		};

		public ScanCallback scanCallback = null;
		public BluetoothAdapter.LeScanCallback leScanCallback = null;
		public List<BluetoothDevice> deviceList;
		public TextView scanListInfoView;

		public LinearLayout tab1Panel;
		public LinearLayout tab2Panel;
		public LinearLayout tab3Panel;
		public LinearLayout tab4Panel;
		public LinearLayout tab5Panel;
		public LinearLayout tab6Panel;

		public ToggleButton tabToggle1;
		public ToggleButton tabToggle2;
		public ToggleButton tabToggle3;
		public ToggleButton tabToggle4;
		public ToggleButton tabToggle5;
		public ToggleButton tabToggle6;

		// Starts or stops the BLE scan; while scanning, a timer stops it again.
		@SuppressLint("MissingPermission")
		public final void setScanning(boolean on)
		{
			String lcTag = "MemberIconsGrid".concat(".scanLeDevice: ");
			// The permission is checked on every call, stop included. When it is missing, no scan
			// is started or stopped and only the timer is cancelled.
			int result = ContextCompat.checkSelfPermission(app.getApplicationContext(), Manifest.permission.BLUETOOTH_ADMIN);
			boolean havePermissions = (result == PackageManager.PERMISSION_GRANTED);

			if (havePermissions)
			{
				if (on)
				{
					isScanning = true;
					if (Build.VERSION.SDK_INT >= 21)
					{
						try
						{
							ArrayList<ScanFilter> filters = new ArrayList<>();
							ScanFilter.Builder builder = new ScanFilter.Builder();

							// only devices advertising manufacturer id 0x0133
							byte[] manufacturerData = new byte[]{};
							int manufacturerId = 0x0133;
							// An empty data array compares no payload bytes, so the filter narrows
							// results by manufacturer id alone.
							builder.setManufacturerData(manufacturerId, manufacturerData);
							filters.add(builder.build());
							ScanSettings.Builder scanSettingsBuilder;
							// The callback type, match mode and match count setters only exist
							// from API 23. Older 21–22 devices get the scan mode alone.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							{
								scanSettingsBuilder = new ScanSettings.Builder()
										.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
										.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
										.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
										.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
							}
							else
							{
								scanSettingsBuilder = new ScanSettings.Builder()
										.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
							}
							// A delay of zero delivers each result as it arrives instead of in
							// batches.
							scanSettingsBuilder.setReportDelay(0);
							ScanSettings settings = scanSettingsBuilder.build();
							logger.append(lcTag, "mBluetoothLeScanner.startScan(filters = setManufacturerData(0x0133), scanSettings = SCAN_MODE_LOW_LATENCY + CALLBACK_TYPE_ALL_MATCHES + MATCH_MODE_AGGRESSIVE + MATCH_NUM_ONE_ADVERTISEMENT");

							app.bluetoothLeScanner.startScan(filters, settings, scanCallback);
						}
						catch (Exception ex)
						{
							// A failure to start is only logged. The state, toggle and timer below
							// are still updated as if the scan had begun.
							logger.append(lcTag, ex.getMessage());
						}
					}
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					{
						// API 18–20 use the legacy adapter scan, which takes no filter or
						// settings. Every advertising device is reported to leScanCallback.
						app.bluetoothAdapter.startLeScan(leScanCallback);
					}

					bleToggle.setChecked(isScanning);

					int deviceCount = deviceList.size();
					// Example: 1 device while scanning gives "Found 1 device : Scanning..". 3
					// devices when stopped give "Found 3 devices " with a trailing space.
					scanListInfoView.setText(String.format(app.locale, "Found %d device%s %s", deviceCount, (deviceCount == 1 ? "" : "s"),
							(isScanning ? ": Scanning.." : "")));


				}
				else
				{
					isScanning = false;
					if (Build.VERSION.SDK_INT >= 21)
					{
						// Stopping must pass the same callback object given to the matching start
						// call.
						app.bluetoothLeScanner.stopScan(scanCallback);
					}
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					{
						app.bluetoothAdapter.stopLeScan( leScanCallback );
					}

					bleToggle.setChecked(isScanning);

					int deviceCount = deviceList.size();
					scanListInfoView.setText(String.format(app.locale, "Found %d device%s %s", deviceCount, (deviceCount == 1 ? "" : "s"),
							(isScanning ? ": Scanning.." : "")));



				}
			}
			else
			{
				logger.append(lcTag, "permission.BLUETOOTH_ADMIN is required");
				appendScanLog(resources.getString(R.string.sensors_permission_bluetooth_admin_required));
				stopRefreshTimer();
				return;
			}
			// Only a started scan reaches the timer below. Without BLUETOOTH_ADMIN the method has
			// already returned, leaving isScanning and the toggle as they were.
			if (isScanning)
			{
				logger.append(lcTag, "BLE scanning is ON");
				appendScanLog(resources.getString(R.string.sensors_scanning_started));
				String stmTag = "MemberIconsGrid".concat(".Start_tmrScan: ");
				// An existing timer is restarted rather than replaced, so repeated calls with
				// on=true keep a single timer driving scanTick.
				if (refreshTimer != null)
				{
					logger.append(stmTag, "");
					refreshTimer.start();
				}
				else
				{
					stmTag = "MemberIconsGrid".concat(".Reset_tmrScan: ");
					logger.append(stmTag, "");
					if (refreshTimer != null) refreshTimer.stop();
					refreshTimer = null;
					// The timer runs scanTick, which calls setScanning(false). Every scan started
					// here therefore ends by itself once the timer fires.
					refreshTimer = new RepeatTimer(new Handler(), scanTick, 50000);
					refreshTimer.start();
				}
				// Returning here keeps the timer alive while scanning. Only the stop path and the
				// no-permission path reach stopRefreshTimer.
				return;

			}
			else
			{
				logger.append(lcTag, "BLE scanning is OFF");
				appendScanLog(resources.getString(R.string.sensors_scanning_stopped));
			}
			stopRefreshTimer();
		}


		/**
		 * Reads the detail panel's current visibility. When it is shown, all header parts are
		 * hidden. Otherwise the closed header and its label are shown. The open label ends up
		 * hidden in both cases.
		 */
		public void toggleDetail()
		{
			boolean wasVisible = (detailLayout.getVisibility() == View.VISIBLE);

			if (wasVisible)
			{
				closedLabel.setVisibility(View.GONE);
				headerClosed.setVisibility(View.GONE);
				openLabel.setVisibility(View.GONE);
			}
			else
			{
				openLabel.setVisibility(View.GONE);
				closedLabel.setVisibility(View.VISIBLE);
				headerClosed.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * All six toggles are cleared and then only the sender is checked, so at most one panel is
		 * visible afterwards. If the sender is not one of the six, every panel is hidden.
		 */
		public void selectTab(ToggleButton sender)
		{
			String stmTag = String.format("%s.setTabs: ", "MemberIconsGrid");
			tabToggle1.setChecked(false);
			tabToggle2.setChecked(false);
			tabToggle3.setChecked(false);
			tabToggle4.setChecked(false);
			tabToggle5.setChecked(false);
			tabToggle6.setChecked(false);
			sender.setChecked(true);

			if (tabToggle1.isChecked())
			{
				tab1Panel.setVisibility(View.VISIBLE);

			}
			else
			{
				tab1Panel.setVisibility(View.GONE);
			}
			if (tabToggle2.isChecked())
			{
				tab2Panel.setVisibility(View.VISIBLE);
			}
			else
			{
				tab2Panel.setVisibility(View.GONE);
			}
			if (tabToggle3.isChecked())
			{
				tab3Panel.setVisibility(View.VISIBLE);
			}
			else
			{
				tab3Panel.setVisibility(View.GONE);
			}
			if (tabToggle4.isChecked())
			{
				tab4Panel.setVisibility(View.VISIBLE);
			}
			else
			{
				tab4Panel.setVisibility(View.GONE);
			}
			if (tabToggle5.isChecked())
			{
				tab5Panel.setVisibility(View.VISIBLE);
			}
			else
			{
				tab5Panel.setVisibility(View.GONE);
			}
			if (tabToggle6.isChecked())
			{
				tab6Panel.setVisibility(View.VISIBLE);
			}
			else
			{
				tab6Panel.setVisibility(View.GONE);
			}

		}
	}

	public class ContactsSection extends SectionBase
	{

		public ViewGroup container;

		public RelativeLayout headerClosed = null;
		public TextView closedLabel = null;
		public TextView openLabel = null;

		public ToggleButton backToggle;
		public ToggleButton addToggle;
		public ToggleButton sortToggle;

		public int memberCount;
		public LinearLayout sectionLayout;
		public LinearLayout detailLayout;

		public GridLayout membersGrid;
		public GridLayout menuGrid;

		public TextView instructions;


		/**
		 * When host.listener.validUntil lies in the past, the layout is rebuilt and the section
		 * stays collapsed.
		 */
		public void expand()
		{
			if (host.listener.validUntil < logger.nowUtcMillis())
			{
				refreshLayout();
				return;
			}
			sectionLayout.setVisibility(View.VISIBLE);

			detailLayout.setVisibility(View.VISIBLE);

			setViewWidth(sectionLayout, ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(sectionLayout, ViewGroup.LayoutParams.WRAP_CONTENT);

			// Set before the group page redraw, so the redraw sees this section as expanded.
			isExpanded = true;

			host.settings.redrawThisGroupPage( true );
			host.settings.refreshGroupHeader();

			// Must run after the detail panel is made visible, because refreshHeader picks the
			// header state from that visibility.
			refreshHeader();

			sectionLayout.invalidate();

		}


		public void refreshHeader()
		{
			boolean wasVisible = (detailLayout.getVisibility() == View.VISIBLE);


			if (wasVisible)
			{
				closedLabel.setVisibility(View.GONE);
				headerClosed.setVisibility(View.GONE);
				openLabel.setVisibility(View.GONE);
			}
			else
			{
				openLabel.setVisibility(View.GONE);
				closedLabel.setVisibility(View.VISIBLE);
				headerClosed.setVisibility(View.VISIBLE);
			}

		}



		public void setTitle( String t )
		{
			openLabel.setText(t);
			closedLabel.setText(t);
			title = t;
		}


		public ContactsSection(ViewGroup parentView, LevActivity_Main.MobilityGroup host)
		{
			String stmTag = String.format("%s.GroupSectionContacts: ", "MemberIconsGrid");

			// Provisional title. It is replaced further down by the open label's text.
			title = resources.getString(R.string.section_contacts);
			this.host = host;

			container = parentView;

			int minDim = app.getMinScreenDimensionDp();


			sectionLayout = parentView.findViewById(R.id.llGroupSectionContacts);
			sectionLayout.setVisibility(View.GONE);
			sectionLayout.setOnClickListener(new ContactsHeaderClickListener(this, GroupLayoutController.this, stmTag));
			sectionLayout.setOnLongClickListener(new ContactsHeaderLongClickListener(this, GroupLayoutController.this, stmTag));

			detailLayout = parentView.findViewById(R.id.llGroupSectionContactsDetail);
			detailLayout.setOnClickListener(new ContactsDetailClickListener(this, GroupLayoutController.this));
			detailLayout.setVisibility(View.GONE);



			membersGrid = parentView.findViewById(R.id.gridGroupSectionContacts);

			membersGrid.setColumnCount(1);

			// Clears old member views without requesting a layout pass. The grid is invalidated
			// once the header is set up.
			membersGrid.removeAllViewsInLayout();

			membersGrid.setVisibility(View.VISIBLE);

			menuGrid = parentView.findViewById(R.id.gridGroupSectionContactsMenu);

			// One menu column per 104 dp of the shorter screen side, e.g. 360 dp gives 3 columns.
			menuGrid.setColumnCount(minDim / 104);
			menuGrid.setVisibility(View.VISIBLE);


			headerClosed = parentView.findViewById( R.id.rlGroupSectionContactsHeaderClosed );
			headerClosed.setVisibility( View.VISIBLE );
			closedLabel = parentView.findViewById( R.id.txtGroupSectionContactsHeaderClosed );
			closedLabel.setVisibility( View.VISIBLE );
			openLabel = parentView.findViewById( R.id.txtGroupSectionContactsHeaderOpen );
			openLabel.setVisibility( View.VISIBLE );

			Drawable[] left = openLabel.getCompoundDrawables();
			// Index 0 of getCompoundDrawables is the left drawable. It is null when the label has
			// none.
			icon = left[0];
			title = openLabel.getText(). toString();

			membersGrid.invalidate();

			backToggle = parentView.findViewById(R.id.tbContactsBack);
			// Hidden here, so the rebuild below never adds the back button to the contacts menu.
			backToggle.setVisibility(View.GONE);
			backToggle.setOnClickListener(new ContactsBackClickListener(this, GroupLayoutController.this, stmTag));

			addToggle = parentView.findViewById(R.id.tbContactsAddMember);
			addToggle.setVisibility( app.isCancelled ? View.GONE : View.VISIBLE);
			addToggle.setOnClickListener(new ContactsAddMemberClickListener(this, GroupLayoutController.this, stmTag));

			// Overrides the visibility set just above. Add is shown only to the group owner while
			// the app is not cancelled.
			addToggle.setVisibility((host.isOwner && !app.isCancelled) ? View.VISIBLE : View.GONE);

			sortToggle = parentView.findViewById(R.id.tbContactsSort);

			sortToggle.setOnClickListener(new ContactsSortClickListener(this, GroupLayoutController.this, stmTag));

			instructions = parentView.findViewById(R.id.txtGroupSectionContactsInstructions);
			// Users in the user role get a different first line. Both lines are joined with a
			// newline.
			instructions.setText(String.format("%s\n%s",resources.getString(app.isUserRole ? R.string.contacts_instructions1_user : R.string.contacts_instructions1), resources.getString(R.string.contacts_instructions2)));

			// The menu is rebuilt from scratch with only the visible buttons, in back, add, sort
			// order.
			menuGrid.removeAllViews();

			if (backToggle.getVisibility() == View.VISIBLE)
			{
				menuGrid.addView(backToggle);
			}
			if (addToggle.getVisibility() == View.VISIBLE)
			{
				menuGrid.addView(addToggle);
			}
			if (sortToggle.getVisibility() == View.VISIBLE)
			{
				menuGrid.addView(sortToggle);
			}


			return;
		}


	}

	public class MembersSection extends SectionBase
	{

		public ViewGroup container;

		public RelativeLayout headerClosed = null;
		public TextView closedLabel = null;
		public TextView openLabel = null;

		public ToggleButton backToggle;
		public ToggleButton addToggle;
		public ToggleButton sortToggle;

		public int memberCount;
		public LinearLayout sectionLayout;
		public LinearLayout detailLayout;

		public GridLayout membersGrid;
		public GridLayout menuGrid;

		public TextView instructions;


		/**
		 * When host.listener.validUntil lies in the past, the layout is rebuilt and the section
		 * stays collapsed.
		 */
		public void expand()
		{
			if (host.listener.validUntil < logger.nowUtcMillis())
			{
				refreshLayout();
				return;
			}
			sectionLayout.setVisibility(View.VISIBLE);

			detailLayout.setVisibility(View.VISIBLE);

			setViewWidth(sectionLayout, ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(sectionLayout, ViewGroup.LayoutParams.WRAP_CONTENT);

			isExpanded = true;

			host.settings.redrawThisGroupPage( true );
			host.settings.refreshGroupHeader();

			// Must run after the detail panel is made visible, because refreshHeader picks the
			// header state from that visibility.
			refreshHeader();

			sectionLayout.invalidate();

		}


		public void refreshHeader()
		{
			boolean wasVisible = (detailLayout.getVisibility() == View.VISIBLE);


			if (wasVisible)
			{
				closedLabel.setVisibility(View.GONE);
				headerClosed.setVisibility(View.GONE);
				openLabel.setVisibility(View.GONE);
			}
			else
			{
				openLabel.setVisibility(View.GONE);
				closedLabel.setVisibility(View.VISIBLE);
				headerClosed.setVisibility(View.VISIBLE);
			}

		}



		public void setTitle( String t )
		{
			openLabel.setText(t);
			closedLabel.setText(t);
			title = t;
		}


		public MembersSection(ViewGroup parentView, LevActivity_Main.MobilityGroup host)
		{
			String stmTag = String.format("%s.GroupSectionPatients: ", "MemberIconsGrid");

			title = resources.getString(R.string.section_patients);
			this.host = host;

			container = parentView;

			int minDim = app.getMinScreenDimensionDp();


			sectionLayout = parentView.findViewById(R.id.llGroupSectionPatients);
			sectionLayout.setVisibility(View.GONE);
			sectionLayout.setOnClickListener(new PatientsHeaderClickListener(this, GroupLayoutController.this, stmTag));

			detailLayout = parentView.findViewById(R.id.llGroupSectionPatientsDetail);
			detailLayout.setOnClickListener(new PatientsDetailClickListener(this, GroupLayoutController.this));
			detailLayout.setVisibility(View.GONE);



			membersGrid = parentView.findViewById(R.id.gridGroupSectionPatients);

			membersGrid.setColumnCount(1);

			membersGrid.removeAllViewsInLayout();

			membersGrid.setVisibility(View.VISIBLE);

			menuGrid = parentView.findViewById(R.id.gridGroupSectionPatientsMenu);

			menuGrid.setColumnCount(minDim / 104);
			menuGrid.setVisibility(View.VISIBLE);


			headerClosed = parentView.findViewById( R.id.rlGroupSectionPatientsHeaderClosed );
			headerClosed.setVisibility( View.VISIBLE );
			closedLabel = parentView.findViewById( R.id.txtGroupSectionPatientsHeaderClosed );
			closedLabel.setVisibility( View.VISIBLE );
			openLabel = parentView.findViewById( R.id.txtGroupSectionPatientsHeaderOpen );
			openLabel.setVisibility( View.VISIBLE );

			Drawable[] left = openLabel.getCompoundDrawables();
			icon = left[0];
			title = openLabel.getText(). toString();

			membersGrid.invalidate();

			backToggle = parentView.findViewById(R.id.tbPatientsBack);
			// Unlike the contacts section, the back button is visible here and becomes the first
			// menu entry.
			backToggle.setVisibility(View.VISIBLE);
			backToggle.setOnClickListener(new PatientsBackClickListener(this, GroupLayoutController.this, stmTag));

			addToggle = parentView.findViewById(R.id.tbPatientsAddMember);
			addToggle.setVisibility( app.isCancelled ? View.GONE : View.VISIBLE);
			addToggle.setOnClickListener(new PatientsAddMemberClickListener(this, GroupLayoutController.this, stmTag));

			// Overrides the visibility set just above. Add is shown only to the group owner while
			// the app is not cancelled.
			addToggle.setVisibility((host.isOwner && !app.isCancelled) ? View.VISIBLE : View.GONE);

			sortToggle = parentView.findViewById(R.id.tbPatientsSort);

			sortToggle.setOnClickListener(new PatientsSortClickListener(this, GroupLayoutController.this, stmTag));

			instructions = parentView.findViewById(R.id.txtGroupSectionPatientsInstructions);
			instructions.setText(String.format("%s",resources.getString(R.string.patients_instructions1)));

			// The menu is rebuilt from scratch with only the visible buttons, in back, add, sort
			// order.
			menuGrid.removeAllViews();

			if (backToggle.getVisibility() == View.VISIBLE)
			{
				menuGrid.addView(backToggle);
			}
			if (addToggle.getVisibility() == View.VISIBLE)
			{
				menuGrid.addView(addToggle);
			}
			if (sortToggle.getVisibility() == View.VISIBLE)
			{
				menuGrid.addView(sortToggle);
			}


			return;
		}


	}

	public class FavouritesSection extends SectionBase
	{


		public ViewGroup container;

		public RelativeLayout headerClosed = null;
		public TextView closedLabel = null;
		public TextView openLabel = null;


		public int memberCount;
		public LinearLayout sectionLayout;
		public LinearLayout detailLayout;
		public GridLayout membersGrid;
		public GridLayout menuGrid;


		public void expand()
		{
			// When host.listener.validUntil lies in the past, the layout is rebuilt and the
			// section stays collapsed.
			if (host.listener.validUntil < logger.nowUtcMillis())
			{
				refreshLayout();
				return;
			}
			sectionLayout.setVisibility(View.VISIBLE);

			detailLayout.setVisibility(View.VISIBLE);

			setViewWidth(sectionLayout, ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(sectionLayout, ViewGroup.LayoutParams.WRAP_CONTENT);

			isExpanded = true;

			host.settings.redrawThisGroupPage( true );
			host.settings.refreshGroupHeader();

			refreshHeader();

			// Runs last, after the section and header are in their expanded state.
			host.settings.refreshFavourites();

		}


		public void refreshHeader()
		{
			boolean wasVisible = (detailLayout.getVisibility() == View.VISIBLE);


			if (wasVisible)
			{
				closedLabel.setVisibility(View.GONE);
				headerClosed.setVisibility(View.GONE);
				openLabel.setVisibility(View.GONE);
			}
			else
			{
				openLabel.setVisibility(View.GONE);
				closedLabel.setVisibility(View.VISIBLE);
				headerClosed.setVisibility(View.VISIBLE);
			}

		}



		public void setTitle( String t )
		{
			openLabel.setText(t);
			closedLabel.setText(t);
			title = t;
		}


		public FavouritesSection(ViewGroup parentView, LevActivity_Main.MobilityGroup host)
		{
			String stmTag = String.format("%s.GroupSectionFavourites: ", "MemberIconsGrid");

			title = resources.getString(R.string.section_favourites);
			this.host = host;

			container = parentView;

			int minDim = app.getMinScreenDimensionDp();

			sectionLayout = parentView.findViewById(R.id.llGroupSectionFavourites);
			sectionLayout.setVisibility(View.GONE);
			sectionLayout.setOnClickListener(new FavouritesHeaderClickListener(this, GroupLayoutController.this, stmTag));

			detailLayout = parentView.findViewById(R.id.llGroupSectionFavouritesDetail);
			detailLayout.setOnClickListener(new FavouritesDetailClickListener(this, GroupLayoutController.this));
			detailLayout.setVisibility(View.GONE);



			membersGrid = parentView.findViewById(R.id.gridGroupSectionFavourites);

			membersGrid.setColumnCount(1);

			membersGrid.removeAllViewsInLayout();

			membersGrid.setVisibility(View.VISIBLE);

			menuGrid = parentView.findViewById(R.id.gridGroupSectionFavouritesMenu);

			menuGrid.setColumnCount(minDim / 104);
			// This section builds a menu grid but keeps it hidden and adds no buttons to it.
			menuGrid.setVisibility(View.GONE);


			headerClosed = parentView.findViewById( R.id.rlGroupSectionFavouritesHeaderClosed );
			headerClosed.setVisibility( View.VISIBLE );
			closedLabel = parentView.findViewById( R.id.txtGroupSectionFavouritesHeaderClosed );
			closedLabel.setVisibility( View.VISIBLE );
			openLabel = parentView.findViewById( R.id.txtGroupSectionFavouritesHeaderOpen );
			openLabel.setVisibility( View.VISIBLE );

			Drawable[] left = openLabel.getCompoundDrawables();
			icon = left[0];
			title = openLabel.getText(). toString();

			membersGrid.invalidate();



			return;
		}


	}


	public class EmojiSection extends SectionBase
	{


		public ViewGroup container;

		public RelativeLayout headerClosed = null;
		public TextView closedLabel = null;
		public TextView openLabel = null;

		public ImageView closedEmojiTile;
		public ImageView closedEmojiImage;

		public Lev_ThisApplication.AppSettings emoji = null;


		public LinearLayout sectionLayout;
		public LinearLayout detailLayout;


		public void toggleHeader()
		{
			boolean wasVisible = (detailLayout.getVisibility() == View.VISIBLE);


			if (wasVisible)
			{
				closedLabel.setVisibility(View.GONE);
				headerClosed.setVisibility(View.GONE);
				openLabel.setVisibility(View.GONE);
			}
			else
			{
				openLabel.setVisibility(View.GONE);
				closedLabel.setVisibility(View.VISIBLE);
				headerClosed.setVisibility(View.VISIBLE);
			}

		}




		public void renderMyEmoji()
		{
			String lcTag = String.format("%s.renderMyEmoji: ", "MemberIconsGrid");
			emoji = null;
			// Each link is checked, so a missing host, settings or controller falls back to the
			// placeholder images.
			if (host != null && host.settings != null && host.settings.groupController != null)
			{
				emoji = host.settings.groupController.deviceInfo ;
			}


			// The drawables are set on the UI thread. The runnable reads the emoji field when it
			// runs, so a later call can change what an earlier post shows.
			container.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Without the main activity the images are left unchanged.
					if (app.mainActivity == null)
					{
						logger.log(lcTag + "myActivityMain == null");
						return;
					}
					try
					{
						if (emoji != null)
						{
							closedEmojiTile.setImageDrawable(app.iconSet.emojiTileIcon(emoji.profile.emojiId));
							closedEmojiImage.setImageDrawable(app.iconSet.emojiUnknownDrawable(emoji.profile.emojiId));

						}

						else
						{
							closedEmojiTile.setImageDrawable(app.iconSet.blank48Drawable);
							closedEmojiImage.setImageDrawable(app.iconSet.emojiIconDrawable("emoji_unknown_blue_pad_48",R.drawable.emoji_unknown_blue_pad_48));

						}

					}
					catch (Exception ex)
					{
						app.reportException(lcTag + "ParentView.post.run: ", ex, null);
					}

				}
			});


		}


		public EmojiSection( ViewGroup parentView, LevActivity_Main.MobilityGroup member )
		{


			String stmTag = String.format("%s.GroupSectionEmoji: ", "MemberIconsGrid" );

			// The title depends on the connection state at construction time only.
			title = app.isConnected ? resources.getString(R.string.section_mystatus) : resources.getString(R.string.section_emoji);
			host = member;

			container = parentView;


			sectionLayout = parentView.findViewById(R.id.llGroupSectionEmoji);
			sectionLayout.setVisibility(View.GONE);

			sectionLayout.setOnClickListener(new EmojiHeaderClickListener(this, GroupLayoutController.this, stmTag));


			detailLayout = parentView.findViewById(R.id.llGroupSectionEmojiDetail);
			detailLayout.setOnClickListener(new EmojiDetailClickListener(this, GroupLayoutController.this));
			detailLayout.setVisibility(View.GONE);

			headerClosed = parentView.findViewById( R.id.rlGroupSectionEmojiHeaderClosed );

			headerClosed.setVisibility( View.VISIBLE );

			closedLabel = parentView.findViewById( R.id.txtGroupSectionEmojiHeaderClosed );
			closedLabel.setVisibility( View.VISIBLE );

			closedEmojiTile =  parentView.findViewById( R.id.imgEmojiTileHeaderClosed );
			closedEmojiImage =  parentView.findViewById( R.id.imgEmojiHeaderClosed );

			openLabel = parentView.findViewById( R.id.txtGroupSectionEmojiHeaderOpen );
			// The open label starts hidden, while the closed header and label start visible.
			openLabel.setVisibility( View.GONE );



			// The label text is set before it is read back, so the title below keeps the value
			// chosen above.
			openLabel.setText( title );
			closedLabel.setText( title );

			Drawable[] left = openLabel.getCompoundDrawables();
			icon = left[0];
			title = openLabel.getText(). toString();

			renderMyEmoji();


			return;


		}







	}

}
