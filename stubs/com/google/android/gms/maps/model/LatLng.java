// Stand-in for com.google.android.gms.maps.model.LatLng (play-services-maps, whose map never
// becomes ready without the Play services app): a latitude/longitude pair in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
