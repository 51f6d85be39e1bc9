package app.ui.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Sort and view-style dialog of a group page section. The sort toggles set the order of the member
 * tiles through updateSortToggles (from a section's sort button); the view-style rows set the
 * page's view mode as ViewModeDialog does (from the view-style button); the two timestamp toggles
 * switch the page between absolute and "ago" timestamps.
 */
public class SortStyleDialog
{
	public static final String TAG = "Dialog_SortStyle";

	public Context context;
	public Resources resources;
	public Lev_ThisApplication app;
	public DateTimeHelper logger;

	public GroupPage mainView;
	public AppCompatActivity activity;
	public StyledAlertDialog dialog;
	public LinearLayout root;

	public ToggleButton showAgoToggle;
	public ToggleButton showAbsToggle;

	public LinearLayout sortLayout;
	public LinearLayout viewStyleLayout;
	// the sort choices, in the order of sortToggles (see GroupPage.memberSortOrder)
	public static final int[] SORT_CHOICES = {0, 1, 2, 3, 11, 12, 13};
	public ToggleButton[] sortToggles;

	public ToggleButton shortSuperWideToggle;
	public ToggleButton shortToggle;
	public ToggleButton normalToggle;
	public ToggleButton wideToggle;

	public String closeLabel = null;
	public boolean sortMode;

	/**
	 * The three runnables are not stored, as in ViewModeDialog; the listeners receive this dialog.
	 */
	public SortStyleDialog(GroupPage mainView, Runnable onCancel, Runnable onSave, Runnable onAction,
						   AppCompatActivity activity, boolean sortMode)
	{
		context = AppContextHolder.appContext;
		resources = context.getResources();
		app = (Lev_ThisApplication) context.getApplicationContext();
		logger = app.dateTimeHelper;
		this.activity = activity;
		this.mainView = mainView;
		this.sortMode = sortMode;

		if (app.mainActivity != null)
		{
			app.mainActivity.restartRefreshTimer();
		}

		final String tag = String.format("%s.NEW: ", TAG);
		try
		{
			showDialog();
		}
		catch (Exception ex)
		{
			app.logError(tag, ex, null);
		}
	}

	public final void showDialog()
	{
		final String tag = String.format("%s.showDialog: ", TAG);
		context = AppContextHolder.appContext;
		resources = context.getResources();
		closeLabel = resources.getString(R.string.btn_close);

		dialog = new StyledAlertDialog(activity, R.layout.dialog_sort_style);
		View view = dialog.contentView;
		AlertDialog.Builder b = dialog.builder;
		b.setTitle(resources.getString(R.string.dialog_sortstyle_title));
		b.setView(view);
		// Positive and negative have null labels and are hidden, so only Close is visible.
		b.setPositiveButton(null, new DialogDismissListener(this));
		b.setNegativeButton(null, new DialogDismissListenerAlt(this));
		b.setNeutralButton(closeLabel, new DismissClickListener3(this));
		dialog.dialog = b.create();
		dialog.show();

		root = view.findViewById(R.id.llSortStyle);
		dialog.applyStyle((mainView.groupColour == null) ? null : mainView.groupColour.intValue());

		showAgoToggle = view.findViewById(R.id.tbShowAgoTimestamps);
		showAbsToggle = view.findViewById(R.id.tbShowAbsTimestamps);
		showAgoToggle.setOnClickListener(new ShowAgoTimestampsClickListener(this, tag));
		showAbsToggle.setOnClickListener(new ShowAbsTimestampsClick(this, tag));
		// hasStories holds the page's "absolute timestamps" flag.
		showAgoToggle.setChecked(!mainView.hasStories);
		showAbsToggle.setChecked(mainView.hasStories);

		// A sort button shows the sort choices, the view-style button the view modes.
		sortLayout = view.findViewById(R.id.llSortChoices);
		sortLayout.setVisibility(sortMode ? View.VISIBLE : View.GONE);
		viewStyleLayout = view.findViewById(R.id.llViewMode);
		viewStyleLayout.setVisibility(sortMode ? View.GONE : View.VISIBLE);

		sortToggles = new ToggleButton[] {
				view.findViewById(R.id.tbSortDefault), view.findViewById(R.id.tbSortName),
				view.findViewById(R.id.tbSortLabel), view.findViewById(R.id.tbSortLastSeen),
				view.findViewById(R.id.tbSortNameDesc), view.findViewById(R.id.tbSortLabelDesc),
				view.findViewById(R.id.tbSortLastSeenDesc)};
		sortToggles[0].setOnClickListener(new UncheckClickListener2(this));
		sortToggles[1].setOnClickListener(new PresetToggleListener(this));
		sortToggles[2].setOnClickListener(new ToggleResetListener(this));
		sortToggles[3].setOnClickListener(new ChoiceClickListener(this));
		sortToggles[4].setOnClickListener(new ViewModeOptionClickListener(this));
		sortToggles[5].setOnClickListener(new ToggleResetListener2(this));
		sortToggles[6].setOnClickListener(new ResetToggleClickListener2(this));
		checkSortToggles();

		// The view modes, each toggle and its row with a listener of its own, as in ViewModeDialog.
		RelativeLayout shortSuperWideRow = view.findViewById(R.id.rlIcoSelectShortSuperWide);
		RelativeLayout shortRow = view.findViewById(R.id.rlIcoSelectShort);
		RelativeLayout wideRow = view.findViewById(R.id.rlIcoSelectWide);
		RelativeLayout normalRow = view.findViewById(R.id.rlIcoSelectNormal);
		shortSuperWideToggle = view.findViewById(R.id.tbIcoSelectShortSuperWide);
		shortToggle = view.findViewById(R.id.tbIcoSelectShort);
		wideToggle = view.findViewById(R.id.tbIcoSelectWide);
		normalToggle = view.findViewById(R.id.tbIcoSelectNormal);
		shortSuperWideToggle.setOnClickListener(new ActionZeroClickListener(this));
		shortSuperWideRow.setOnClickListener(new ActionClickListener6(this));
		shortToggle.setOnClickListener(new ConfirmActionListener(this));
		shortRow.setOnClickListener(new ActionClickListener7(this));
		wideToggle.setOnClickListener(new ActionTwoClickListener(this));
		wideRow.setOnClickListener(new MemberGridClickListener(this));
		normalToggle.setOnClickListener(new ActionClickListener3(this));
		normalRow.setOnClickListener(new ApplyClickListener(this));
		(mainView.loadedFlag
				? mainView.showDevices
						? mainView.showTasks ? shortSuperWideToggle : shortToggle
						: wideToggle
				: normalToggle).setChecked(true);
	}

	/**
	 * Checks the toggle of the sort choice alone and draws the member tiles again in its order.
	 */
	public void updateSortToggles(int sortStyle)
	{
		final String tag = String.format("%s.updateSortToggles: ", TAG);
		logger.log(String.format("%s sortStyle = %d", tag, sortStyle));
		mainView.sortStyle = sortStyle;
		checkSortToggles();
		mainView.requestReloadDevices(true);
	}

	// Only the toggle of the page's sort choice is checked.
	public void checkSortToggles()
	{
		for (int i = 0; i < SORT_CHOICES.length; i++)
		{
			sortToggles[i].setChecked(SORT_CHOICES[i] == mainView.sortStyle);
		}
	}

	public void dismiss()
	{
		dialog.dismiss();
	}
}
