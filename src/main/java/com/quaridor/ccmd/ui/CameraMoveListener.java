/*
 * When a camera move starts from a gesture or API animation (reasons 1 and 2), or while
 * MapElement's shared animating flag is set, marks the map as moved and cancels any pending settle
 * runnables, so CameraIdleListener reacts only to such moves.
 */
package com.quaridor.ccmd.ui;

import com.google.android.gms.maps.GoogleMap;

class CameraMoveListener implements GoogleMap.OnCameraMoveStartedListener {
    final MapSetupCallback setupCallback;

    CameraMoveListener(MapSetupCallback setupCallback2) {
        this.setupCallback = setupCallback2;
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        if ((reason != 1 && reason != 2 && !MapElement.isAnimating()) || MapElement.getHandler(this.setupCallback.mapElement) == null) {
            return;
        }
        // The flag is one-shot and is cleared by the first move it lets through.
        MapElement.setAnimating(false);
        MapElement.setState(this.setupCallback.mapElement, "MapMoved");
        for (Runnable runnable : MapElement.getPendingCallbacks(this.setupCallback.mapElement)) {
            MapElement.getHandler(this.setupCallback.mapElement).removeCallbacks(runnable);
        }
        MapElement.getPendingCallbacks(this.setupCallback.mapElement).clear();
    }
}
