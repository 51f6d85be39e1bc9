/*
 * Makes the clicked radio button the dialog's selection, shows the journey list, hides the
 * next-place editor and re-renders the journey fields for that choice.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.RadioButton;

public class RadioSelectListener implements View.OnClickListener {

	public final JourneyDialog host;

	public RadioSelectListener(JourneyDialog host) {
		this.host = host;
	}

	@Override
	public void onClick(View v) {
		RadioButton cb = (RadioButton) v;
		host.llJourneyList.setVisibility(View.VISIBLE);
		host.nextPlaceEdit.setVisibility(View.GONE);
		host.selectedRadio = cb;
		host.renderJourneyFields();
	}
};
