// Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps). The stand-in map view
// draws no zoom controls, toolbar or compass and never rotates, so of these settings only the
// my-location button shows.
package com.google.android.gms.maps;

public final class UiSettings {
    private final Runnable onChange;
    private boolean zoomControlsEnabled;
    private boolean mapToolbarEnabled = true;
    private boolean compassEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean myLocationButtonEnabled = true;

    UiSettings(Runnable onChange) {
        this.onChange = onChange;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        onChange.run();
    }

    boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
