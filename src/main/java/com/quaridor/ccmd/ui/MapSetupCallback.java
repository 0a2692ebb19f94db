/*
 * Configures a freshly ready map for MapElement. It fixes the UI controls, routes the my-location
 * button and the map-loaded event to current-location camera moves, and enables the location layer
 * when allowed. It then installs the camera, marker-click and map-click listeners, each holding
 * this callback to reach the element and its layout. Markers are drawn here only when the element
 * has indexed pins.
 */
package com.quaridor.ccmd.ui;

import androidx.percentlayout.widget.PercentFrameLayout;

import app.location.CoreLocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;

class MapSetupCallback implements OnMapReadyCallback {
    final MapElement mapElement;
    final PercentFrameLayout layout;

    MapSetupCallback(MapElement mapElement2, PercentFrameLayout layout2) {
        this.mapElement = mapElement2;
        this.layout = layout2;
    }

    private boolean onMyLocationButtonClick(GoogleMap map) {
        MapElement.applyLocationCamera(this.mapElement, map, true);
        // Returning true consumes the click, so the map skips its default recentring and the
        // element's animated move runs instead, which CameraMoveListener treats as a user move.
        return true;
    }

    private void onMapLoadedCallback(GoogleMap map) {
        // Not animated, so the jump to the user's location when the map loads does not count as a
        // user move.
        MapElement.applyLocationCamera(this.mapElement, map, false);
    }

    @Override
    public void onMapReady(final GoogleMap mapView) {
        UiSettings uiSettings = mapView.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings = mapView.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);
        uiSettings = mapView.getUiSettings();
        uiSettings.setCompassEnabled(true);
        uiSettings = mapView.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        mapView.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                return MapSetupCallback.this.onMyLocationButtonClick(mapView);
            }
        });
        mapView.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                MapSetupCallback.this.onMapLoadedCallback(mapView);
            }
        });
        // Same gate as MapElement.setupLocation.
        if (this.mapElement.showCurrentLocation.booleanValue() && Integer.parseInt(CoreLocationManager.getLocation(this.mapElement.getActivity())) > 0) {
            mapView.setMyLocationEnabled(this.mapElement.showCurrentLocation.booleanValue());
            mapView.getUiSettings().setMyLocationButtonEnabled(true);
        }
        mapView.setOnCameraMoveStartedListener(new CameraMoveListener(this));
        mapView.setOnCameraIdleListener(new CameraIdleListener(this, mapView));
        mapView.setOnMarkerClickListener(new MarkerClickListener(this));
        mapView.setOnMapClickListener(new MapClickListener(this));
        // With no pins, marker drawing is left to onBind's redraw.
        if (MapElement.getPinCount(this.mapElement) > 0) {
            MapElement.addMarkersTo(this.mapElement, mapView);
        }
    }
}
