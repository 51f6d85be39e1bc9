/*
 * Selecting a journey radio button clears the journey dialog's choice. It hides the list and
 * next-place editor, resets journeyId to 0 and placeName to "none", records the radio, drops any
 * place radio and re-renders.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.RadioButton;

public class RadioClickListener implements View.OnClickListener {
	public final JourneyDialog owner;

	public RadioClickListener(JourneyDialog j) {
		owner = j;
	}

	public void onClick(View v) {
		RadioButton rb = (RadioButton) v;
		owner.llJourneyList.setVisibility(View.GONE);
		owner.journeyId = 0L;
		owner.placeName = "none";
		owner.nextPlaceEdit.setVisibility(View.GONE);
		owner.selectedRadio = rb;
		owner.selectedPlaceRadio = null;
		owner.renderJourneyFields();
	}
}
