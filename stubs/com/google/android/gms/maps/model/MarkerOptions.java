// Stand-in for com.google.android.gms.maps.model.MarkerOptions (play-services-maps): what
// GoogleMap.addMarker places.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng latLng) {
        this.position = latLng;
        return this;
    }

    /** Read by the stand-in GoogleMap when it adds the marker. */
    public LatLng getPosition() {
        return position;
    }
}
