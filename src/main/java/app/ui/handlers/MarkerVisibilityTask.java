/*
 * Sets the visibility of the first count map markers and their circles, then invalidates the map
 * view. With no selection, a marker shows when its index lies strictly between minIndex and
 * maxIndex. With a selection, only the marker whose id equals the selected id shows, and its info
 * window opens when openMarker is set.
 */
package app.ui.handlers;

import com.torrenia.mobility.levmobility.LevActivityFrag_Map;

public class MarkerVisibilityTask implements Runnable {
    public final LevActivityFrag_Map map;
    public final int count;
    public final int minIndex;
    public final int maxIndex;
    public final String tag;
    public MarkerVisibilityTask(LevActivityFrag_Map map, int count, int minIndex, int maxIndex, String tag) {
        this.map = map; this.count = count; this.minIndex = minIndex; this.maxIndex = maxIndex; this.tag = tag;
    }

    @Override
    public void run() {
        try {
            boolean visible;
            for (int i = 0; i < count; i++) {
                LevActivityFrag_Map.MarkerEntry marker = map.markers[i];
                if (map.selected == null) {
                    // Both bounds are exclusive: minIndex 2 and maxIndex 5 show only indexes 3 and
                    // 4.
                    visible = (marker.data.index > minIndex) && (marker.data.index < maxIndex);
                } else {
                    visible = (marker.data.id.longValue() != map.selected.id.longValue()) ? false : true;
                    if (visible && map.openMarker != null) {
                        marker.marker.showInfoWindow();
                    }
                }
                // An exception is caught by the outer handler, which ends the loop. Later markers
                // keep their previous visibility.
                marker.marker.setVisible(visible);
                marker.circle.setVisible(visible);
            }
            map.mapView.invalidate();
        } catch (Exception ex) {
            map.app.logError(tag, ex, null);
        }
    }
}
