/*
 * Toggles the ETA adjustment panel. Opening it reads the ETA from etaText's tag, which must be
 * null or a Long, uses a fallback when the tag is missing and refreshes the panel with that value.
 * Closing only hides the panel. In both cases updateSortToggles runs last.
 */
package app.ui.handlers;

import android.view.View;

public class TxtAdjEtaClickListener implements View.OnClickListener {
    public final FlagPresenter owner;
    public final String logTag;

    public TxtAdjEtaClickListener(FlagPresenter owner, String logTag) {
        this.owner = owner;
        this.logTag = logTag;
    }
    @Override
    public void onClick(View v) {
        // INVISIBLE also counts as not visible, so it opens the panel just as GONE does.
        if (owner.adjustLayout.getVisibility() != View.VISIBLE) {
            owner.adjustLayout.setVisibility(View.VISIBLE);
            owner.logger.log(logTag + "txtAdjETA.onClick: VISIBLE");

            if (owner.etaText.getTag() == null) {
                owner.logger.log (logTag + "txtAdjETA.onClick: txtETA.getTag() == null");
            }

            if (owner.selectedFlag == null) {
                owner.logger.log (logTag + "txtAdjETA.onClick: SelectGotoETA_ms == null");
            }

            owner.selectedFlag = (Long) owner.etaText.getTag();
            if (owner.selectedFlag == null) {
                // default to one hour from now
                long now = owner.logger.nowUtcMillis();
                // For example, with now at 1,000,000 ms the value becomes 4,600,000, since
                // 3,600,000 ms is one hour.
                owner.selectedFlag = now + 3600000L;
            }
            owner.refresh(owner.selectedFlag);
        } else {
            owner.logger.log(logTag + "txtAdjETA.onClick: GONE");
            owner.adjustLayout.setVisibility(View.GONE);
        }
        owner.updateSortToggles();
    }
}
