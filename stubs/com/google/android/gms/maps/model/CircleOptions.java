/*
 * Stand-in for com.google.android.gms.maps.model.CircleOptions (Google Play services Maps): the
 * options the app sets on a circle, kept as they are given.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
    public LatLng center;
    public double radius;
    public int strokeColor = 0xff000000;
    public int fillColor = 0;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
