/*
 * Computes great-circle figures between two latitude/longitude points given in degrees, passing
 * any exception to the application's error logger instead of throwing. distanceKm returns only the
 * haversine distance. createTravel and createTimedTravel fill a new Travel with the two points,
 * and the timed one also with its two times, then hand it to computeTravel, which adds the
 * midpoint, distance, bearing and, when timed, the duration and speeds. computeTravel writes into
 * the object it receives and returns it, or null if a step throws. The constructor logs through
 * the application's dateTimeHelper at once, so that helper must already be set.
 */
package app.ui.handlers;

import app.log.DateTimeHelper;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;

public class GeoCalculator {
    /**
     * Mutable record of one leg: callers set the points, times and timed flag, and computeTravel
     * overwrites the derived fields.
     */
    public class Travel {
        public double startLat;        //LatLng startLoc
        public double startLng;        //LatLng startLoc
        public double endLat;          //LatLng endLoc
        public double endLng;          //LatLng endLoc
        public double destLat;         //Midpoint of startLoc and endLoc
        public double destLng;         //Midpoint of startLoc and endLoc
        public boolean timed = false;  //Travel time is specified
        public long startTime;         //Millis
        public long endTime;           //Millis
        public long durationMs;        //endTime - startTime
        public double distanceKm;      //Great-circle distance in km
        public double speed;           //Metres per second
        public double speedKmh;        //Kilometres per hour
        public double bearing;         //Compass bearing, 270 = West, 0 = North, 90 = East
    }
    public Lev_ThisApplication app;
    public DateTimeHelper logger;
    /**
     * Returns null rather than throwing when a step fails. Example: (0,0) to (0,1) gives a =
     * sin²(0.5°) ≈ 7.615e-5, c ≈ 0.017453 rad, and a result of about 111.19 km.
     */
    public Double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        final String tag = "LevGeo".concat(".getDistance(startLoc, endLoc): ");
        Double result = null;
        try {
            final String tag2 = "LevGeo".concat(".getDistance(gt): ");
            // Convert to radians
            final double piRad = Math.PI / 180.0;
            final double R = 6371.0; // Radius of the earth in km
            final double dLat = piRad * (lat2 - lat1);
            final double dLon = piRad * (lon2 - lon1);
            // The latitudes are converted to radians only after dLat and dLon are taken, because
            // those differences must be built from the original degree values.
            lat1 = piRad * lat1;
            lat2 = piRad * lat2;
            try {
                final double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) + Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0) * Math.cos(lat1) * Math.cos(lat2);
                final double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
                result = R * c;
            } catch (Exception ex) {
                app.logError(tag2, ex, null);
            }

        } catch (Exception ex) {
            app.logError(tag, ex, null);
        }
        return result;
    }

    /**
     * Untimed leg: times, duration and speeds are zeroed and timed is false, so computeTravel
     * skips the speed step and they stay 0. Returns null if building the leg fails.
     */
    public Travel createTravel(double latLast, double lngLast, double latCur, double lngCur) {
        final String tag = "LevGeo".concat(".getTravel(startLoc, endLoc): ");
        Travel result = null;
        try {
            Travel gt = new Travel();
            gt.startLat = latLast;
            gt.startLng = lngLast;
            gt.endLat = latCur;
            gt.endLng = lngCur;
            gt.startTime = 0;
            gt.endTime = 0;
            gt.durationMs = 0;
            gt.timed = false;
            gt.speed = 0.0; //n/a
            gt.speedKmh = 0.0; //n/a
            result = this.computeTravel(gt);
        }
        catch(Exception ex) {
            app.logError(tag, ex, null);
        }
        return result;
    }

    /**
     * durationMs is left for computeTravel to derive as timeCur - timeLast, and both times must be
     * in milliseconds for speed and speedKmh to come out right.
     */
    public Travel createTimedTravel(double latLast, double lngLast, double latCur, double lngCur, long timeLast, long timeCur) {
        final String tag = "LevGeo".concat(".getTravel(startLoc, endLoc): ");
        Travel result = null;
        try {
            Travel gt = new Travel();
            gt.startLat = latLast;
            gt.startLng = lngLast;
            gt.endLat = latCur;
            gt.endLng = lngCur;
            gt.startTime = timeLast;
            gt.endTime = timeCur;
            gt.timed = true;
            gt.speed = 0.0; //n/a
            gt.speedKmh = 0.0; //n/a
            result = this.computeTravel(gt);
        }
        catch(Exception ex) {
            app.logError(tag, ex, null);
        }
        return result;
    }

    public final Travel computeTravel(Travel gt) {
        final String tag = "LevGeo".concat(".getTravel(gt): ");
        Travel result = null;
        try {
            // Reset before any calculation, so if a later step throws, the passed object holds 0
            // here rather than a value from an earlier call.
            gt.distanceKm = 0.0;
            // Starting point
            final double startLatRad = gt.startLat * 0.017453292519943295;
            final double sLat = Math.sin(startLatRad);
            final double cLat = Math.cos(startLatRad);
            final double startLngRad = gt.startLng * 0.017453292519943295;

            // Destination = endLoc
            final double endLatRad = gt.endLat * 0.017453292519943295;
            final double eLat = Math.sin(endLatRad);
            final double ceLat = Math.cos(endLatRad);
            final double dLng = (gt.endLng - gt.startLng) * 0.017453292519943295;
            final double dLng2 = Math.sin(dLng);
            final double dLng3 = Math.cos(dLng);

            // Earth's radius in km
            final double EARTH_RADIUS_KM = 6371.0;

            // Midpoint of startLoc and endLoc
            final double bx = ceLat * dLng2;
            final double by = cLat + ceLat * dLng3;
            final double lat2 = Math.atan2(sLat + eLat, Math.sqrt(bx * bx + by * by));
            final double lng2 = startLngRad + Math.atan2(bx, by);
            gt.destLat = lat2 * 57.29577951308232;
            gt.destLng = lng2 * 57.29577951308232;

            // Haversine distance
            final double dLat = (gt.endLat - gt.startLat) * 0.017453292519943295;
            final double a = dLat / 2.0;
            final double c = dLng / 2.0;
            final double aa = Math.sin(a) * Math.sin(a) + Math.sin(c) * Math.sin(c) * cLat * ceLat;
            // Same haversine as distanceKm, reusing the start and end cosines computed above;
            // (0,0) to (0,1) again gives about 111.19 km.
            gt.distanceKm = Math.atan2(Math.sqrt(aa), Math.sqrt(1.0 - aa)) * 2.0 * EARTH_RADIUS_KM;

            // Initial bearing, not used
            final double y1 = cLat * eLat - sLat * ceLat * dLng3;
            final double ans1 = Math.atan2(bx, y1);

            // Bearing from endLoc back to startLoc, turned by 180 degrees
            final double c3 = (gt.startLng - gt.endLng) * 0.017453292519943295;
            // atan2 yields -180..180 degrees, so adding 180 keeps the bearing in 0..360. Example:
            // (0,0) to (0,1) gives atan2(-sin 1°, 0) = -90, then 90, which is due East.
            gt.bearing = 57.29577951308232 * Math.atan2(Math.sin(c3) * cLat, sLat * ceLat - cLat * eLat * Math.cos(c3)) + 180.0;

            // Bearing from the midpoint to endLoc, not used
            final double c6 = (gt.endLng - gt.destLng) * 0.017453292519943295;
            final double ans3 = Math.atan2(Math.sin(c6) * ceLat, Math.cos(lat2) * eLat - Math.sin(lat2) * ceLat * Math.cos(c6));

            if (gt.timed) {
                gt.durationMs = gt.endTime - gt.startTime;
                // Kilometres per millisecond
                double kmPerMs = gt.distanceKm / gt.durationMs;
                // 1 km/ms is 1000 m per 0.001 s, hence the factor 1E06 for m/s. Multiplying by
                // 3,600,000 ms per hour gives km/h, so the example above gives about 30.89 m/s and
                // 111.19 km/h.
                gt.speed = 1E06 * kmPerMs;
                gt.speedKmh = kmPerMs * 3.6E06;
            }

            result = gt;
        } catch (Exception ex) {
            app.logError(tag, ex, null);
        }
        return result;
    }
    public GeoCalculator(Lev_ThisApplication appArg) {
        final String tag = "LevGeo".concat(" NEW: ");
        app = appArg;
        // There is no catch in the constructor, so a null appArg or dateTimeHelper throws to the
        // caller here.
        logger = app.dateTimeHelper;
        logger.log(tag);
    }
}
