/*
 * Handles the camera coming to rest after a user-driven move by comparing the visible region's
 * larger span, in metres, with the element's maxZoomOutDistance. Within that limit it shows the
 * redo-search overlay, or, without one, posts a CameraSettleRunnable after autoSearchDelay. Each
 * posted runnable is recorded in pendingCallbacks so CameraMoveListener can cancel it. Beyond the
 * limit it shows the out-of-range overlay and hides redo search or clears the map.
 */
package com.quaridor.ccmd.ui;

import android.view.View;

import com.quaridor.suteyoil.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.VisibleRegion;

class CameraIdleListener implements GoogleMap.OnCameraIdleListener {
    final MapSetupCallback setupCallback;
    final GoogleMap map;

    CameraIdleListener(MapSetupCallback setupCallback2, GoogleMap map2) {
        this.setupCallback = setupCallback2;
        this.map = map2;
    }

    @Override
    public void onCameraIdle() {
        // Idles that no flagged move came before, such as those after programmatic camera fits,
        // are ignored.
        if (MapElement.getState(this.setupCallback.mapElement) != "MapMoved") {
            return;
        }
        VisibleRegion visibleRegion = this.map.getProjection().getVisibleRegion();
        View layout = this.setupCallback.layout;
        layout.setTag(R.id.maplatlongBounds, visibleRegion.latLngBounds);
        float regionDistance = MapElement.regionDistance(this.setupCallback.mapElement, visibleRegion);
        if (MapElement.getOutOfRangeElement(this.setupCallback.mapElement) != null && MapElement.getOutOfRangeView(this.setupCallback.mapElement) != null) {
            // Visible past the limit and invisible otherwise, so a span exactly equal to the limit
            // also hides it.
            if (regionDistance > MapElement.getMaxZoomOutDistance(this.setupCallback.mapElement)) {
                MapElement.getOutOfRangeView(this.setupCallback.mapElement).setVisibility(0);
            } else {
                MapElement.getOutOfRangeView(this.setupCallback.mapElement).setVisibility(4);
            }
        }
        // With a redo-search element the user starts the search, so no automatic runnable is
        // posted.
        if (MapElement.getRedoSearchElement(this.setupCallback.mapElement) != null) {
            if (MapElement.getRedoSearchView(this.setupCallback.mapElement) != null) {
                if (regionDistance < MapElement.getMaxZoomOutDistance(this.setupCallback.mapElement)) {
                    MapElement.showRedo(this.setupCallback.mapElement);
                } else {
                    MapElement.hideRedo(this.setupCallback.mapElement);
                }
            }
            return;
        }
        if (MapElement.getHandler(this.setupCallback.mapElement) == null) {
            return;
        }
        if (regionDistance < MapElement.getMaxZoomOutDistance(this.setupCallback.mapElement)) {
            CameraSettleRunnable cameraSettleRunnable = new CameraSettleRunnable(this);
            MapElement.getPendingCallbacks(this.setupCallback.mapElement).add(cameraSettleRunnable);
            MapElement.getHandler(this.setupCallback.mapElement).postDelayed(cameraSettleRunnable, MapElement.getAutoSearchDelay(this.setupCallback.mapElement));
        } else {
            // clearMarkers also sets cameraFitPending, so the next marker load refits the camera.
            this.map.clear();
            this.setupCallback.mapElement.clearMarkers();
        }
    }
}
