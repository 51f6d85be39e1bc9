/*
 * Click handler for the registration section's Next button that only records a button-press action
 * under the given source tag. The owner activity passed to the constructor is not stored.
 */
package app.ui.handlers;

import android.view.View;

import app.log.ActionLog;
import com.torrenia.mobility.levmobility.LevActivity_Start;
import com.torrenia.mobility.trustedlocationaid.R;

public class NextClickListener implements View.OnClickListener {
  public final LevActivity_Start.StartSectionRegistration presenter;
  public final String source;

  public NextClickListener(LevActivity_Start.StartSectionRegistration presenter, LevActivity_Start owner, String source) {
    this.presenter = presenter;
    this.source = source;
  }

  @Override
  public void onClick(View source) {
    presenter.app.recordAction(this.source, "pressed btnNext", ActionLog.TYPE_BUTTON, R.id.btnNext);
  }
}
