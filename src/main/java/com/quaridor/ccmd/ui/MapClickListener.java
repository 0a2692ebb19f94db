/*
 * Forwards every tap on the map to MapElement.handleMapClick with its setup callback's map
 * element; the tapped position is not used.
 */
package com.quaridor.ccmd.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

class MapClickListener implements GoogleMap.OnMapClickListener {
    final MapSetupCallback setupCallback;

    MapClickListener(MapSetupCallback setupCallback2) {
        this.setupCallback = setupCallback2;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        MapElement.handleMapClick(this.setupCallback.mapElement);
    }
}
