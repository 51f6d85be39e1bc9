/*
 * On a long press of an alerts section's map, logs the press, clicks the section header, then
 * shows the map help text. Returning true consumes the press.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Handles long-clicking on the group section map.
 */
public class GroupMapLongClickListener
    implements View.OnLongClickListener
{
	public final GroupLayoutController.AlertsSection holder;
	public  final String tag;

	public GroupMapLongClickListener(final GroupLayoutController.AlertsSection holder,
							  GroupLayoutController memberIcons,
							  final String tag)
	{
		this.holder = holder;
		this.tag = tag;
	}

	@Override
    public boolean onLongClick(View v)
    {
		holder.grid.app.logEvent(  tag, "pressed(long) llGroupSectionMap", ActionLog.VIEW_LEVEL, R.id.llGroupSectionMap );
		// The header is clicked before the help is shown, so the section reacts first.
		holder.header.performClick();
		holder.grid.showSectionHelp(  holder.grid.resources.getString(R.string.section_map), "map" );



		return true;
    }
}
