package app.ui.handlers;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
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
            c.b.b.a.f.a_2 markerFactory = new c.b.b.a.f.a_2(map.mapView.getContext());
            markerFactory.k(90);
            markerFactory.j(-90);
            markerFactory.l(4);

            // When address is null, map.centerLatLng is left unchanged and keeps its earlier
            // centre.
            if (address == null) {
                map.logger.log(logTag.concat("MapCenterLocation = myAddress is null"));
            } else {
                map.logger.log(logTag.concat("Setting MapCenterLocation = myAddress"));

                map.centerLatLng = new LatLng(address.getLatitude(), address.getLongitude());
            }

            // center marker
            c.b.a.a.e.i.h centerMarkerOptions = new c.b.a.a.e.i.h();
            centerMarkerOptions.l(map.centerLatLng);

            Lev_ThisApplication layer = map.app;
            // The tap hint is dropped only when the app is cancelled and the user token is
            // invalid. Otherwise it is shown with a leading space.
            if (layer.isCancelled && (map.app.mainActivity.userToken.isValid == false)) {
                centerMarkerOptions.d = null;
            }
            else {
                centerMarkerOptions.d = " " + map.context.getString(R.string.map_click_to_add_place_here);
            }

            centerMarkerOptions.c_4 = address.getAddressLine(0);
            centerMarkerOptions.n = (float) 0.8;
            centerMarkerOptions.e = c.b.a.a.e.i.b_2.a(markerFactory.e(label));
            float ax = markerFactory.b();
            float ay = markerFactory.c();
            centerMarkerOptions.f = ax;
            centerMarkerOptions.g = ay;
            centerMarkerOptions.l = 0.5f;
            centerMarkerOptions.m = 0.5f;
            // n ends up as 0.8 plus the pixel value of 6 dp.
            centerMarkerOptions.n += LevActivityFrag_Map.dpToPx(map, 6);

            // The marker is added before the redraw so the redraw includes it.
            map.googleMap.b(centerMarkerOptions);

            map.refreshMap();
            map.mapView.invalidate();

        } catch (Exception e) {
            map.app.logException(logTag, e, null);
        }
    }

}
