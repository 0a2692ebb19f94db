// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps, whose map never becomes
// ready without the Play services app): the map of one stand-in MapView. It keeps the markers in
// a list, holds the camera (target and zoom), hands taps on markers and on the map to the
// listeners, and reports camera moves: a move started (with its reason) and, once the camera has
// settled, idle. The map counts as loaded once its view is resumed and has a size.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    // Reasons handed to OnCameraMoveStartedListener.
    private static final int REASON_GESTURE = 1;
    private static final int REASON_API_ANIMATION = 2;
    private static final int REASON_DEVELOPER_ANIMATION = 3;
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final Runnable redraw;
    private final UiSettings uiSettings;
    private LatLng target = new LatLng(0.0, 0.0);
    private float zoom = MIN_ZOOM;
    private int width;
    private int height;
    private boolean loaded;
    private boolean myLocationEnabled;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(final MapView view) {
        this.view = view;
        this.redraw = new Runnable() {
            @Override
            public void run() {
                view.redraw();
            }
        };
        this.uiSettings = new UiSettings(redraw);
    }

    public final void clear() {
        markers.clear();
        view.redraw();
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), redraw);
        markers.add(marker);
        view.redraw();
        return marker;
    }

    /**
     * Applies the move at once. A rectangle is fitted in the map's size, so it cannot be applied
     * before the map has been laid out.
     */
    public final void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            fitBounds(update.bounds, update.padding);
        } else {
            target = update.target;
            zoom = clampZoom(update.zoom);
        }
        cameraMoved(REASON_DEVELOPER_ANIMATION);
    }

    public final Projection getProjection() {
        return new Projection(target, zoom, view.getResources().getDisplayMetrics().density, width, height);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /** One callback is kept; once the map has loaded, a callback set later runs at once. */
    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded && callback != null) {
            postMapLoaded();
        }
    }

    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.redraw();
    }

    public final void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    // What the stand-in MapView tells its map and reads from it.

    List<Marker> markers() {
        return markers;
    }

    boolean showsMyLocationButton() {
        return myLocationEnabled && uiSettings.isMyLocationButtonEnabled();
    }

    void setViewport(int width, int height, boolean resumed) {
        this.width = width;
        this.height = height;
        if (!loaded && resumed && width > 0 && height > 0) {
            loaded = true;
            postMapLoaded();
        }
    }

    /** A marker tap goes to the listener; unless it consumes it, the camera centres the marker. */
    void markerTapped(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        target = marker.getPosition();
        cameraMoved(REASON_API_ANIMATION);
    }

    void mapTapped(int x, int y) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(x, y)));
        }
    }

    /** The stand-in has no location source, so an unconsumed click leaves the camera where it is. */
    void myLocationButtonTapped() {
        if (myLocationButtonClickListener != null) {
            myLocationButtonClickListener.onMyLocationButtonClick();
        }
    }

    void dragStarted() {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(REASON_GESTURE);
        }
    }

    /** Moves the camera so the map follows a finger moved by dx, dy pixels. */
    void dragBy(float dx, float dy) {
        Point center = new Point(Math.round(width / 2f - dx), Math.round(height / 2f - dy));
        target = getProjection().fromScreenLocation(center);
        view.requestLayout();
    }

    void dragEnded() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    private void fitBounds(LatLngBounds bounds, int padding) {
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        // The world size (in pixels) at which the rectangle just fills the padded view.
        double fitWorld = Math.min(Math.max(1, width - 2 * padding) / Math.max(east - west, 1e-12),
                Math.max(1, height - 2 * padding) / Math.max(south - north, 1e-12));
        float density = view.getResources().getDisplayMetrics().density;
        zoom = clampZoom((float) (Math.log(fitWorld / Projection.worldSize(0f, density)) / Math.log(2.0)));
        target = new LatLng(Projection.latitude((north + south) / 2.0), Projection.longitude((west + east) / 2.0));
    }

    private static float clampZoom(float value) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, value));
    }

    /** The camera has moved at once: the move is reported as started, then as settled. */
    private void cameraMoved(final int reason) {
        view.requestLayout();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraMoveStartedListener != null) {
                    cameraMoveStartedListener.onCameraMoveStarted(reason);
                }
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    private void postMapLoaded() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnMapLoadedCallback callback = mapLoadedCallback;
                mapLoadedCallback = null;
                if (callback != null) {
                    callback.onMapLoaded();
                }
            }
        });
    }
}
