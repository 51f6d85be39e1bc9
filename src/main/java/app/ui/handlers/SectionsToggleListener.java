/*
 * Toggles the start screen's registration section. If its detail is visible, all sections are
 * closed; otherwise all sections are closed and hidden, the scroll view goes back to the top and
 * the registration section is shown. Failures are logged under the given tag.
 */
package app.ui.handlers;

import android.view.View;

import com.torrenia.mobility.levmobility.LevActivity_Start;

public class SectionsToggleListener implements View.OnClickListener {

    public final LevActivity_Start.StartSectionRegistration owner;
    public final String tag;

    public SectionsToggleListener(LevActivity_Start.StartSectionRegistration registration, LevActivity_Start activity, String tag) {
        this.owner = registration;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        try {
            if ((owner.sectionDetail.getVisibility() == View.VISIBLE)) {
                LevActivity_Start start = owner.parent;
                String.format("%s.renderSectionsDefault: ", "LevActivity_Start");
                start.closeAllSections();
                String.format("%s.RemoveAllAndAddOpenSections: ", "LevActivity_Start");
            } else {
                // Closing first leaves registration as the only section this click opens.
                owner.parent.closeAllSections();
                LevActivity_Start start = owner.parent;
                String.format("%s.hideAllSections: ", "LevActivity_Start");
                start.sectionsLayout.hideAll();
                start.scrollView.scrollTo(0, 0);
                owner.showRegistration();
            }
        } catch (Exception excep) {
            owner.app.logError(tag, excep, null);
        }
    }
}
