/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services Maps): it
 * keeps the bitmap it was made from.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
