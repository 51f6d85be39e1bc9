/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services Maps): the
 * options the app sets on a marker, kept as they are given. Defaults as the real class documents.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    /**
     * These options are public fields a test can read directly; the real MarkerOptions keeps them
     * private behind getters such as getPosition.
     */
    public LatLng position;
    public String title;
    public String snippet;
    public BitmapDescriptor icon;
    public float anchorU = 0.5f;
    public float anchorV = 1.0f;
    public float infoWindowAnchorU = 0.5f;
    public float infoWindowAnchorV = 0.0f;
    public float alpha = 1.0f;

    public MarkerOptions position(LatLng latlng) {
        position = latlng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions infoWindowAnchor(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public float getAlpha() {
        return alpha;
    }
}
