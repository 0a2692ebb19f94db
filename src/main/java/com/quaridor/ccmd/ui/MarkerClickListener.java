package com.quaridor.ccmd.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
    final MapSetupCallback setupCallback;

    MarkerClickListener(MapSetupCallback setupCallback2) {
        this.setupCallback = setupCallback2;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The element selects the pin itself, so the map's own info window and camera move are
        // not wanted.
        MapElement.handleMarkerClick(this.setupCallback.mapElement, marker);
        return true;
    }
}
