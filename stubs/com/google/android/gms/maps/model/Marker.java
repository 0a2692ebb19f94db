// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps): a pin that
// GoogleMap.addMarker placed; a new icon redraws the map it is on.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final Runnable onChange;
    private BitmapDescriptor icon;
    private Object tag;

    /** Made by the stand-in GoogleMap, which passes how to redraw itself. */
    public Marker(LatLng position, Runnable onChange) {
        this.position = position;
        this.onChange = onChange;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        onChange.run();
    }

    /** Read by the stand-in map view; null means the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
