package app.ui.handlers;

import android.view.View;
import android.widget.ToggleButton;

/**
 * Attach only to ToggleButton views; any other view fails the cast in onClick.
 */
public class ToggleButtonClick implements View.OnClickListener
 { public final MemberIconsGrid.BleScanSection handler;
   public ToggleButtonClick(MemberIconsGrid.BleScanSection vhandler, MemberIconsGrid grid) { handler=vhandler; }
   @Override
   public void onClick(View w)  { handler.selectTab((ToggleButton)w); }
 }
