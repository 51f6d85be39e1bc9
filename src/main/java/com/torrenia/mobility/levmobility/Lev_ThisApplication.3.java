/*
 * Pairs a class derived from ActionLog with a nested lookup that turns sync status codes into
 * display names.
 */
package com.torrenia.mobility.levmobility;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import app.log.ActionLog;
import app.log.LogDatabase;
import app.data.table.DataTable;
import app.core.common.ui.AppContextHolder;
import app.core.common.ui.DateFormatter;
import app.core.common.ui.GeoCalculator;
import app.ui.handlers.ShowSnackbarRunnable;
import com.torrenia.mobility.trustedlocationaid.R;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class Lev_ThisApplication extends ActionLog
{
	// Display names for the sync status codes 0..4
	public static final class SyncStatus
	{
		/**
		 * Each name's array position is its status code, so reordering the entries changes every
		 * lookup; code 2 gives "Online".
		 */
		public static final String[] statusNames = {"Unknown", "Offline", "Online", "Error", "InSync"} ;
		/**
		 * Codes below 0 or above 4, such as 7, return an empty string instead of throwing an index
		 * error. The bound is the literal 4, not the array length, so a new name stays unreachable
		 * until this check changes.
		 */
		public static String getStatusName(int statusCode)
		{ return ((statusCode < 0) || (statusCode > 4)) ? "": statusNames[statusCode];}
	}


}
