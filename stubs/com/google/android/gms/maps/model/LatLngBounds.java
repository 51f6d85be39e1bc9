/*
 * Stand-in for com.google.android.gms.maps.model.LatLngBounds (Google Play services Maps): the
 * south-west and north-east corners of a rectangle.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
