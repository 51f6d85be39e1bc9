/*
 * Click handler for a place radio button in JourneyDialog. It switches the dialog to free-text
 * place entry and re-renders the journey fields.
 */
package app.ui.handlers;

import android.view.View;
import android.widget.RadioButton;

public class PlaceRadioClickListener
    implements View.OnClickListener
{
    public final JourneyDialog section;

    public PlaceRadioClickListener(JourneyDialog mySection)
    {
        section = mySection;
    }

    // hide the journey list, show the place name field and remember the clicked radio button
    @Override
    public void onClick(View v)
    {
        RadioButton clickedRadio = (RadioButton) v;
        section.llJourneyList.setVisibility(View.GONE);
        // journeyId is set to 1L whatever the previous journey was.
        section.journeyId = 1L;
        section.nextPlaceEdit.setVisibility(View.VISIBLE);
        // placeName takes whatever text the field already holds, which may be empty.
        section.placeName = section.nextPlaceEdit.getText().toString();
        section.selectedRadio = clickedRadio;
       	section.selectedPlaceRadio = null;
       	// Rendering runs last, so it sees all the state set above.
       	section.renderJourneyFields();
    }
}
