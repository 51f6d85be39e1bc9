/*
 * Stand-in for com.google.android.gms.maps.model.Circle (Google Play services Maps): a circle put on
 * the map, keeping its options and its visibility.
 */
package com.google.android.gms.maps.model;

public final class Circle {
    public final CircleOptions options;
    public boolean visible = true;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
