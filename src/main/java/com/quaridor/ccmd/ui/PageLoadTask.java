/*
 * Applies newly loaded data to a MapElement on the UI thread, posted from its onFailed handler. It
 * flags the page as a first load and sets "DataChanged" so the next onBind redraws the markers. It
 * also hides redo search, decides whether to refit the camera, restores a saved selection and runs
 * the page's actions.
 */
package com.quaridor.ccmd.ui;

import app.data.JsonData;

class PageLoadTask implements Runnable {
    final MapElement mapElement;

    PageLoadTask(MapElement mapElement2) {
        this.mapElement = mapElement2;
    }

    @Override
    public void run() {
        JsonData jsonData = MapElement.getPageElement(this.mapElement);
        jsonData.putBoolean("isFirstTimePageLoad", true);
        MapElement.setState(this.mapElement, "DataChanged");
        MapElement.hideRedo(this.mapElement);
        if (!MapElement.getMarkerElements(this.mapElement).isEmpty()) {
            // A load that follows a map-region fetch keeps the user's camera and consumes the
            // flag; other loads refit the camera.
            if (MapElement.getFetchRequested(this.mapElement)) {
                MapElement.setCameraFitPending(this.mapElement, false);
                MapElement.setFetchRequested(this.mapElement, false);
            } else {
                MapElement.setCameraFitPending(this.mapElement, true);
            }
        }
        if (MapElement.getPageElement(this.mapElement).hasKey("withPreviousState")) {
            JsonData pageElement = MapElement.getPageElement(this.mapElement);
            if (pageElement.getStringOrEmpty("withPreviousState").equalsIgnoreCase("true")) {
                UiElement uiElement = this.mapElement;
                String name = uiElement.getPage().getName();
                Integer cachedInteger = UiElement.getCachedInteger(name, this.mapElement.instanceId.intValue(), "mapSelectedIndex");
                // As in render, only a cached index above 0 is selected again.
                if (cachedInteger != null && cachedInteger.intValue() > 0) {
                    MapElement.selectMarkerWrapper(this.mapElement, cachedInteger.toString());
                }
            }
        }
        MapElement mapElement2 = this.mapElement;
        mapElement2.runActions(MapElement.getPageElement(mapElement2));
    }
}
