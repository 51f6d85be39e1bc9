/*
 * Click handler that asks the detail section to collect its filter event types again each time the
 * view is clicked.
 */
package app.ui.handlers;

import android.view.View;

public class RefreshClick implements View.OnClickListener 
 { public final GroupLayoutController.DetailSection handler;
   public RefreshClick(GroupLayoutController.DetailSection vhandler, GroupLayoutController grid) { handler=vhandler; }
   @Override
   public void onClick(View v) { handler.collectFilterEventTypes(); }
 }
