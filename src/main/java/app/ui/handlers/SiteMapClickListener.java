/*
 * Logs a press of the site map toggle and unchecks the owner's toggle at once. The toggle
 * therefore works as a momentary button and never stays on.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.trustedlocationaid.R;

/**
 * Handles click on the "map" toggle.
 */
public class SiteMapClickListener
    implements View.OnClickListener
{
	public final TipMenuState owner;
	public  final String tag;

	public SiteMapClickListener(final TipMenuState owner,
						 final String tag)
	{
		this.owner = owner;
		this.tag = tag;
	}

	@Override
    public void onClick(View v)
    {
		owner.app.logEvent(  tag, "pressed tbSiteMap", ActionLog.VIEW_LEVEL, R.id.tbSiteMap );
		owner.siteMapToggle.setChecked( false);



    }
}
