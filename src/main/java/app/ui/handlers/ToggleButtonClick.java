/*
 * Click handler that passes the clicked view, cast to ToggleButton, to BleScanSection.selectTab;
 * attach it only to ToggleButtons, or the cast throws.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

public class ToggleButtonClick implements View.OnClickListener
 { public final GroupLayoutController.BleScanSection handler;
   public ToggleButtonClick(GroupLayoutController.BleScanSection vhandler, GroupLayoutController grid) { handler=vhandler; }
   @Override
   public void onClick(View w)  { handler.selectTab((ToggleButton)w); }
 }
