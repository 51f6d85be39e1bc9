/*
 * Handles a press of the activity report section's buy-free toggle. It unchecks the toggle first,
 * so it does not stay pressed, then asks the controller's own group to start a purchase from the
 * main activity; any failure is logged under the given tag instead of being thrown.
 */
package app.ui.handlers;

import android.view.View;

public class BuyFreeClickListener implements View.OnClickListener {

    public final GroupLayoutController.ActivityReportSection section;
    public final String tag;

    public BuyFreeClickListener(GroupLayoutController.ActivityReportSection section, GroupLayoutController owner, String tag) {
        this.section = section;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        section.buyFreeButton.setChecked(false);
        try {
            section.grid.controller.myGroup.startPurchase(section.grid.app.mainActivity);
        } catch (Exception excep) {
            section.grid.app.logError(tag.concat("btnBuyFree.onClick: "), excep, null);
        }
    }
}
