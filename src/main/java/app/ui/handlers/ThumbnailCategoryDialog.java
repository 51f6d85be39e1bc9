/*
 * Lets the user choose which member icon categories are on, and stores the choice as one string of
 * category keys under the "ThumbnailCategories" preference. The constructor records the parent
 * member and listener, picks a colour id and calls show(). show() builds a dialog with four
 * category toggles and a Close button, and sets the toggles from the stored string. Each toggle
 * click rewrites that string through saveCategories(). Close opens a ThumbnailGridDialog with the
 * same parent, listener and container, then dismisses this dialog.
 */
package app.ui.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.gridlayout.widget.GridLayout;

import app.log.ActionLog;
import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.LevActivity_Main;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;
import app.util.ColourApplier;

public class ThumbnailCategoryDialog
{
	public Context _context;
	public Lev_ThisApplication _app;
	public DateTimeHelper _log;
	public Resources _resources;
	public String _closeLabel = null;
	public StyledAlertDialog _dialog;
	public TextView _errorView;
	public LinearLayout _selectIconLayout;
	/**
	 * Group settings taken from the listener; their groupColour becomes _defaultId.
	 */
	public GroupPage _category = null;
	public LevActivity_Main.MobilityGroup _listener = null;
	public LocalDatabase.MemberTable.MemberRow _parentItem = null;
	public Runnable _container = null;
	/**
	 * True when no parent member was given; closeClick() then passes null to the grid dialog
	 * instead of _parentItem.
	 */
	public boolean _isNew = false;
	/**
	 * Colour id handed to ColourApplier when the dialog is shown; stays null if mainActivity was
	 * null at construction.
	 */
	public Long _defaultId;

	public ToggleButton _tbCategoryThumbnailPeople;
	public ToggleButton _tbCategoryThumbnailObject;
	public ToggleButton _tbCategoryThumbnailVehicle;
	public ToggleButton _tbCategoryThumbnailUser;
	/**
	 * Number of toggles found checked in the latest saveCategories() call; it is 0 when none were,
	 * even though the fallback string is stored then.
	 */
	public int selectedCount = 0;

	public ThumbnailCategoryDialog(LocalDatabase.MemberTable.MemberRow parentItem, LevActivity_Main.MobilityGroup listener, Runnable container)
	{
		_context = AppContextHolder.appContext;
		_resources = _context.getResources();
		String intro = String.format("%s%s", "Dialog_SelectThumbnailCategory", ".NEW: ");
		_app = (Lev_ThisApplication) _context.getApplicationContext();
		_log = _app.dateTimeHelper;

		if (listener != null)
		{
			_listener = listener;
		}

		if (parentItem != null)
		{
			_parentItem = parentItem;
			_isNew = false;
		}
		else
		{
			_isNew = true;
		}

		_container = container;

		LevActivity_Main mainActivity = _app.mainActivity;
		// Without a main activity, the refresh timer restart and the colour lookup are skipped, so
		// _category and _defaultId stay null.
		if (mainActivity != null)
		{
			mainActivity.restartRefreshTimer();

			if (_listener != null)
			{
				_category = _listener.settings;
			}

			// The listener's group colour comes first; the icon set's default hue is the fallback.
			if (_category != null)
			{
				_defaultId = _category.groupColour;
			}
			else
			{
				ImageHelper iconSet = _app.iconSet;
				_defaultId = (long) iconSet.defaultHue;
			}

		}

		// Exceptions from show() are logged and swallowed, so the constructor returns even if the
		// dialog was only partly built.
		try
		{
			_log.log(String.format("%s %s", intro, "version 1.114 last modified 2018-12-09 15:28"));
			show();
		}
		catch (Exception x)
		{
			_app.logException(intro, x, null);
		}

	}

	public void close()
	{
		String intro = String.format("%s.Close: ", "Dialog_SelectThumbnailCategory");
		try
		{
			// If the dialog was never created or is already closed, the NullPointerException is
			// caught and logged.
			_dialog.dismiss();
			_dialog = null;

			_log.log(intro + "calling Runtime.getRuntime().gc()");
			// Asks for a collection once the dialog reference is dropped; the VM may ignore the
			// request.
			Runtime.getRuntime().gc();
		}
		catch (Exception x)
		{
			_app.logException(intro, x, null);
		}

	}

	public final void show()
	{
		String intro = String.format("%s.showDialog: ", "Dialog_SelectThumbnailCategory");

		// Context and resources are read again on each show(), not only at construction.
		_context = AppContextHolder.appContext;
		_resources = _context.getResources();

		_closeLabel = _resources.getString(R.string.btn_close);
		String negativeLabel = null;
		String styleTitle = _resources.getString(R.string.select_icon_category_title);

		_dialog = new StyledAlertDialog(_app.mainActivity, R.layout.dialog_select_thumbnail_category);
		View layout = _dialog.contentView;

		_dialog.builder.setTitle(styleTitle);
		_dialog.builder.setView(layout);
		// The positive and negative buttons get null labels and empty handlers; only the neutral
		// Close button has text and an action.
		_dialog.builder.setPositiveButton(negativeLabel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});
		_dialog.builder.setNegativeButton(null, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});
		_dialog.builder.setNeutralButton(_closeLabel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{   // close
				closeClick();
			}
		});

		// The builder must be fully set up before create(); the views below are looked up after
		// the dialog is shown.
		_dialog.dialog = _dialog.builder.create();
		_dialog.show();

		_selectIconLayout = layout.findViewById(R.id.llSelectIcon);
		ColourApplier.apply(_defaultId, _dialog);

		TextView view = _dialog.neutralButton;
		ImageHelper iconSet = _app.iconSet;
		Drawable left = iconSet.leftRound32;
		// replace only the left drawable, keep the others
		Drawable[] drawables = view.getCompoundDrawables();
		// Indices 1 to 3 are the top, right and bottom drawables returned by
		// getCompoundDrawables().
		view.setCompoundDrawablesWithIntrinsicBounds(left, drawables[1], drawables[2], drawables[3]);

		_errorView = layout.findViewById(R.id.txtError);
		// Nothing in this class makes the error view visible again.
		_errorView.setVisibility(View.GONE);

		GridLayout table = layout.findViewById(R.id.gridSelectThumbnailCategory);
		_tbCategoryThumbnailPeople = layout.findViewById(R.id.tbCategoryThumbnailPeople);
		_tbCategoryThumbnailObject = layout.findViewById(R.id.tbCategoryThumbnailObject);
		_tbCategoryThumbnailVehicle = layout.findViewById(R.id.tbCategoryThumbnailVehicle);
		_tbCategoryThumbnailUser = layout.findViewById(R.id.tbCategoryThumbnailUser);

		// Each toggle's tag holds the category key it stands for in the stored string.
		_tbCategoryThumbnailPeople.setTag(_app.iconSet.memberIconPeople);
		_tbCategoryThumbnailObject.setTag(_app.iconSet.memberIconObject);
		_tbCategoryThumbnailVehicle.setTag(_app.iconSet.memberIconVehicle);
		_tbCategoryThumbnailUser.setTag(_app.iconSet.memberIconUser);

		// A ToggleButton flips its checked state before its click listener runs, so
		// saveCategories() already sees the new state; all four handlers behave the same way.
		_tbCategoryThumbnailPeople.setOnClickListener(new View.OnClickListener()
		{   // Thumbnail Category People Click
			public void onClick(View view)
			{
				ToggleButton toggle = (ToggleButton) view;

				saveCategories();
			}
		});

		_tbCategoryThumbnailObject.setOnClickListener(new View.OnClickListener()
		{   // Thumbnail Category Object Click
			public void onClick(View view)
			{
				ToggleButton toggle = (ToggleButton) view;

				saveCategories();
			}
		});

		_tbCategoryThumbnailVehicle.setOnClickListener(new View.OnClickListener()
		{   // Thumbnail Category Vehicle Click
			public void onClick(View view)
			{
				ToggleButton toggle = (ToggleButton) view;

				saveCategories();
			}
		});

		_tbCategoryThumbnailUser.setOnClickListener(new View.OnClickListener()
		{   // Thumbnail Category User Click
			public void onClick(View view)
			{
				ToggleButton toggle = (ToggleButton) view;

				saveCategories();
			}
		});

		SharedPreferences preferences = _app.prefs;
		// A missing key yields memberIconPrefix. A stored empty string is also replaced by it and
		// written back with a synchronous commit().
		String categories = preferences.getString("ThumbnailCategories", _app.iconSet.memberIconPrefix);
		if (categories.length() == 0)
		{
			categories = _app.iconSet.memberIconPrefix;
			preferences.edit().putString("ThumbnailCategories", categories).commit();
		}
		renderCategories(categories);

		String intro2 = String.format("%s.renderSelectThumbnailFields: ", "Dialog_SelectThumbnailCategory");
		_dialog.positiveButton.setEnabled(true);
		_dialog.negativeButton.setEnabled(false);
	}

	/**
	 * Checks each toggle whose key appears anywhere in the string, so key order does not matter: a
	 * string made of the vehicle key followed by the people key checks Vehicle and People and
	 * unchecks the other two.
	 */
	public void renderCategories(String categories)
	{
		String intro = String.format("%s.renderThumbnailCategories: ", "Dialog_SelectThumbnailCategory");

		_tbCategoryThumbnailPeople.setChecked(categories.contains(_app.iconSet.memberIconPeople));
		_tbCategoryThumbnailObject.setChecked(categories.contains(_app.iconSet.memberIconObject));
		_tbCategoryThumbnailVehicle.setChecked(categories.contains(_app.iconSet.memberIconVehicle));
		_tbCategoryThumbnailUser.setChecked(categories.contains(_app.iconSet.memberIconUser));
	}

	/**
	 * Rebuilds the string from scratch on every click, adding checked keys in the fixed order
	 * People, Object, Vehicle, User: checking User and then Object stores the object key followed
	 * by the user key, with selectedCount 2.
	 */
	public void saveCategories()
	{
		String intro = String.format("%s.setThumbnailCategories: ", "Dialog_SelectThumbnailCategory");

		selectedCount = 0;
		StringBuilder sb  = new StringBuilder("");
		if (_tbCategoryThumbnailPeople.isChecked())
		{
			sb.append(_app.iconSet.memberIconPeople);
			selectedCount++;
		}
		if (_tbCategoryThumbnailObject.isChecked())
		{
			sb.append(_app.iconSet.memberIconObject);
			selectedCount++;
		}
		if (_tbCategoryThumbnailVehicle.isChecked())
		{
			sb.append(_app.iconSet.memberIconVehicle);
			selectedCount++;
		}
		if (_tbCategoryThumbnailUser.isChecked())
		{
			sb.append(_app.iconSet.memberIconUser);
			selectedCount++;
		}

		String categories = sb.toString();

		// With nothing checked, memberIconPrefix is stored instead and the toggles are set again
		// from it, so each one shows checked only if that prefix contains its key.
		if (categories.length() == 0)
		{
			categories = _app.iconSet.memberIconPrefix;
			renderCategories(categories);
		}

		// commit() writes on the calling thread, once per toggle click.
		_app.prefs.edit().putString("ThumbnailCategories", categories).commit();
	}

	private void closeClick()
	{
		String intro = String.format("%s.CloseClick: ", "Dialog_SelectThumbnailCategory");
		try
		{
			String tag = "action CloseClick";
			_app.logAction(intro, tag, ActionLog.CLICK_ACTION);

			_log.log(intro);

			// The grid dialog is built before this one closes; if its constructor throws, close()
			// is skipped and this dialog stays open.
			ThumbnailGridDialog newDialog = new ThumbnailGridDialog((_isNew ? null : _parentItem), _listener, _container);

			close();
		}
		catch (Exception x)
		{
			_app.logException(intro, x, null);
		}

	}

}
