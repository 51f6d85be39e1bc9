/*
 * Stand-in for com.google.android.gms.maps.model.LatLng (Google Play services Maps). The served
 * play-services-maps draws nothing without the Google Play services app, so the maps API the app
 * calls is kept here as plain classes that keep what is put on them.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
