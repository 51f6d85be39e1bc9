/*
 * Retry button handler for the view-mode dialog: it asks the main activity to request a positions
 * poll for the dialog's member.
 */
package app.ui.handlers;

import android.view.View;

/**************************************************
 * ViewModeDialog:                                 *
 * ************************************************/

public class RetryClick implements View.OnClickListener
 { public final ViewModeDialog host;

   @Override
   public void onClick(View view) 
    { if (host.app.mainActivity.requestPositionsPoll(host.member, 1)) host.member.pollPositions();
      host.dialog.dismiss(); 
    }

   public RetryClick(ViewModeDialog vhost)
    { host=vhost;
    }
 }
