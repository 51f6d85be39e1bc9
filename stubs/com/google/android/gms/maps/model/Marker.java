/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Play services Maps): a marker put on
 * the map, keeping its options, its visibility and whether its info window is shown.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    public final MarkerOptions options;
    public boolean visible = true;
    public boolean infoWindowShown = false;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }
}
