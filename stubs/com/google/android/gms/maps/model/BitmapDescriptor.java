// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps): the image
// a marker shows.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Read by the stand-in map view, which draws it. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
