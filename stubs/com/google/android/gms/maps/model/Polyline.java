/*
 * Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services Maps): a line put on
 * the map, keeping its options.
 */
package com.google.android.gms.maps.model;

public final class Polyline {
    public final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }
}
