/*
 * Runnable that empties the journey list layout of its child views, then has the journey dialog
 * render its fields again.
 */
package app.ui.handlers;

public class ClearViewsTask implements Runnable
 { public final JourneyDialog host;

   @Override
   public void run()
    { host.llJourneyList.removeAllViewsInLayout();
      host.renderJourneyFields();
    }
   
   public ClearViewsTask(JourneyDialog vhost)
    { host=vhost;
    }
 }
