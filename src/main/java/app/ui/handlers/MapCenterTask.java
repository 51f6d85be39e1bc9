/*
 * Runnable that puts a blue, rotated text marker at the map centre and refreshes the map. When an
 * address is given, its coordinates become the map's centerLatLng; otherwise the value already
 * held there is used and the marker has no title. The snippet inviting a click to add a place is
 * left out only when the app is cancelled and the main activity's user token is invalid. Any
 * exception is logged through the app instead of being thrown, so run() returns normally.
 */
package app.ui.handlers;

import android.location.Address;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.torrenia.mobility.levmobility.LevActivityFrag_Map;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedlocationaid.R;

//--------------- map centering
public class MapCenterTask implements Runnable {

    public final String label;
    public final String logTag;
    public final LevActivityFrag_Map map;
    public final Address address;

    public MapCenterTask(LevActivityFrag_Map map, Address address, String logTag, String label) {
        this.map = map;
        this.address = address;
        this.logTag = logTag;
        this.label = label;
    }

    @Override
    public void run() {
        try {
            IconGenerator markerFactory = new IconGenerator(map.mapView.getContext());
            // Rotating the icon by 90 and its content by -90 turns the bubble while the label text
            // stays upright.
            markerFactory.setRotation(90);
            markerFactory.setContentRotation(-90);
            markerFactory.setStyle(IconGenerator.STYLE_BLUE);

            if (address == null) {
                map.logger.log(logTag.concat("MapCenterLocation = myAddress is null"));
            } else {
                map.logger.log(logTag.concat("Setting MapCenterLocation = myAddress"));

                map.centerLatLng = new LatLng(address.getLatitude(), address.getLongitude());
            }

            // center marker
            MarkerOptions centerMarkerOptions = new MarkerOptions();
            // With a null address, this uses whatever centerLatLng held before this run.
            centerMarkerOptions.position(map.centerLatLng);

            Lev_ThisApplication layer = map.app;
            if (layer.isCancelled && (map.app.mainActivity.userToken.isValid == false)) {
                centerMarkerOptions.snippet(null);
            }
            else {
                // The leading space pads the snippet text away from the edge of the info window.
                centerMarkerOptions.snippet(" " + map.context.getString(R.string.map_click_to_add_place_here));
            }

            centerMarkerOptions.title(address == null ? null : address.getAddressLine(0));
            centerMarkerOptions.alpha((float) 0.8);
            centerMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerFactory.makeIcon(label)));
            // The anchor comes from the generator, which accounts for the rotation, so the
            // marker's point sits on the centre position.
            float ax = markerFactory.getAnchorU();
            float ay = markerFactory.getAnchorV();
            centerMarkerOptions.anchor(ax, ay);
            centerMarkerOptions.infoWindowAnchor(0.5f, 0.5f);
            // The alpha stays at 0.8.
            centerMarkerOptions.alpha(centerMarkerOptions.getAlpha());

            // Each run adds a new marker; nothing here removes markers from earlier runs.
            map.googleMap.addMarker(centerMarkerOptions);

            map.refreshMap();
            map.mapView.invalidate();

        } catch (Exception e) {
            map.app.logException(logTag, e, null);
        }
    }

}
