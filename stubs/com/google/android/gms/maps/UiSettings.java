// Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps). The stand-in map view
// draws no zoom controls, toolbar or compass and never rotates, so of these settings only the
// my-location button shows.
package com.google.android.gms.maps;

public final class UiSettings {
    private final Runnable onChange;
    private boolean myLocationButtonEnabled = true;

    UiSettings(Runnable onChange) {
        this.onChange = onChange;
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        onChange.run();
    }

    boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
