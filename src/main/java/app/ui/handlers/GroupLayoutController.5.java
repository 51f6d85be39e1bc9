/*
 * Holds a group page's layout state: grid settings with fixed defaults, one nullable reference per
 * section, the page's views and helpers, and the app and logger used for reporting. Sections share
 * a base carrying title, icon and flag state. The scan section's timer task logs, then calls
 * setScanning(false), and hands any exception to the app instead of throwing.
 */
package app.ui.handlers;

import app.log.AppLogger;

public class GroupLayoutController
{
	/**
	 * Static, so one value is shared by every instance, unlike the per-instance deviceInfo below.
	 */
	public static Lev_ThisApplication.AppSettings sharedDeviceInfo;
	public Lev_ThisApplication.AppSettings deviceInfo;
	public int columnCount = 4;
	public int largeIconSize = 156;
	public int mediumIconSize = 102;
	public int smallIconSize = 87;
	/**
	 * Each section starts null until assigned, so readers must check for null.
	 */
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

	public class SectionBase
	{
		/**
		 * All flags start false and the title empty, so a new section is collapsed, unselected and
		 * disabled.
		 */
		public boolean isExpanded = false;

		public String title = "";
		public Drawable icon = null;
		public boolean isSelected = false;
		public boolean isEnabled = false;

		public LevActivity_Main.MobilityGroup host;

	}

	public class BleScanSection extends SectionBase
	{




		public Runnable scanTick = new Runnable()
		{
			@Override
			public void run()
			{
				String ravenTag = "MemberIconsGrid".concat(".tmrScanOnTick.run: ");
				logger.append(ravenTag, "");
				// Catching here stops an exception from escaping run() into whatever scheduled
				// this task.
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




	}
}
