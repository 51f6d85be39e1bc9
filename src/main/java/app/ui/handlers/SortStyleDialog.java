package app.ui.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Sort and view-style dialog of a group page section. Its option toggles set the sort choice
 * through updateSortToggles; the two timestamp toggles switch the page between absolute and
 * "ago" timestamps.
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

	public String closeLabel = null;
	public boolean sortMode;
	public int sortStyle = 0;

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
	}

	/**
	 * Records the option chosen by one of the sort toggles.
	 */
	public void updateSortToggles(int sortStyle)
	{
		final String tag = String.format("%s.updateSortToggles: ", TAG);
		this.sortStyle = sortStyle;
		logger.log(String.format("%s sortStyle = %d", tag, sortStyle));
	}

	public void dismiss()
	{
		dialog.dismiss();
	}
}
