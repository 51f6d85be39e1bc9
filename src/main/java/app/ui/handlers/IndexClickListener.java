/*
 * Reads a distance in metres from rbNear1000's Integer tag, stores it on the JourneyDialog, and
 * re-renders its SMS fields.
 */
package app.ui.handlers;

import android.view.View;

public class IndexClickListener implements View.OnClickListener {
  public final JourneyDialog owner;

  public IndexClickListener(JourneyDialog owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View source) {
    owner.nearDistanceM = ((Integer) owner.rbNear1000.getTag()).intValue();
    owner.renderSmsFields();
  }
}
