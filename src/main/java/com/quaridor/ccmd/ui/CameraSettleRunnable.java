package com.quaridor.ccmd.ui;

/**
 * The automatic search that CameraIdleListener schedules once the camera has settled: it asks for
 * the data of the visible region.
 */
class CameraSettleRunnable implements Runnable {
    final CameraIdleListener idleListener;

    CameraSettleRunnable(CameraIdleListener idleListener2) {
        this.idleListener = idleListener2;
    }

    @Override
    public void run() {
        MapElement.getPendingCallbacks(this.idleListener.setupCallback.mapElement).remove(this);
        MapElement.requestMapRegion(this.idleListener.setupCallback.mapElement);
    }
}
