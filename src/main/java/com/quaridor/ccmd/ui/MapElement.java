/*
 * Renders a configurable map element: a MapView inside a PercentFrameLayout, with optional
 * redo-search and out-of-range overlays and pin markers built from bound data. The element's value
 * gives the pin count, and latitudeBinding and longitudeBinding are resolved once per index under
 * the binding, or once for a single position. rebuildMarkers turns these into parallel position,
 * element and view lists, which addMarkers draws. A state string steers the flow: render sets
 * "Initialized", PageLoadTask "DataChanged" and onReady "MarkerSelected", and onBind redraws
 * markers only in those states. The selection lives in VariableStore under the binding plus
 * "[selected]", and package-private static accessors open private state to the map callback
 * classes.
 */
package com.quaridor.ccmd.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.percentlayout.widget.PercentFrameLayout;

import com.quaridor.suteyoil.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.data.DataManager;
import app.data.JsonData;
import app.data.VariableStore;
import app.datepicker.ActionHelper;
import app.datepicker.ViewUtils2;
import app.ui.ImageCdnHelper;
import app.location.CoreLocationManager;
import app.format.CodecUtils;
import app.format.ImageLoader;
import app.format.Logger;

import java.util.ArrayList;
import java.util.List;

public class MapElement extends UiElement {
    /**
     * Milliseconds CameraIdleListener waits before posting the auto-search runnable; 2000 unless
     * the config's autoSearchDelay parses to another value.
     */
    private int autoSearchDelay;
    /**
     * Binding path, resolved against the analytics tag while the binding is active; pin i is read
     * under baseKey[i].
     */
    private String baseKey;
    protected int defaultZoom;
    protected String latitudeBinding;
    private String latitudeKey;
    private String latitudeValue;
    protected String longitudeBinding;
    private String longitudeKey;
    private String longitudeValue;
    /**
     * Largest visible span, in metres, at which markers stay and searching is offered; the default
     * 128000 is 128 km.
     */
    private int maxZoomOutDistance;
    private UiElement outOfRangeElement;
    private View outOfRangeView;
    private Handler handler;
    /**
     * Runnables posted on handler and not yet run; CameraMoveListener removes them from the
     * handler and clears this list on the next accepted move.
     */
    private List<Runnable> pendingCallbacks;
    /**
     * Number of indexed pins, parsed from the element's value in refreshValue.
     */
    private int pinCount;
    private UiElement pinElement;
    private UiElement selectedPinElement;
    private View pinView;
    private View selectedPinView;
    private Bitmap pinBitmap;
    private Bitmap selectedPinBitmap;
    /**
     * Per-pin elements whose renders fill markerViews; both lists get one entry per pin that has
     * coordinates, in the same order.
     */
    private List<UiElement> markerElements;
    private String pinImage;
    private String selectedPinImage;
    private UiElement redoSearchElement;
    private View redoSearchView;
    private MapView mapView;
    private JsonData pageElement;
    private JsonData mapActionsElement;
    /**
     * Static, so one flag is shared by every map element; moveToCurrentLocation sets it and
     * CameraMoveListener clears it.
     */
    private static boolean animating = false;
    /**
     * Set to values such as "Initialized", "DataChanged", "MarkerSelected", "MapMoved",
     * "MapClicked" or "Loaded"; onBind and the camera listeners branch on it.
     */
    private String state = "";
    /**
     * Zoom used when centring on a single marker or on the current location.
     */
    private float zoom = 14.0f;
    private String imageSource;
    private String pinUrl;
    private String selectedPinUrl = "";
    /**
     * Marker coordinates in drawing order; each marker's tag is its index in this list.
     */
    private List<LatLng> markerPositions = new ArrayList();
    private List<View> markerViews = new ArrayList();
    /**
     * Index of the selected marker, or -1 for none.
     */
    private int selectedIndex = -1;
    /**
     * Set after a map-region fetch, so PageLoadTask skips the next camera fit when the results
     * arrive.
     */
    private boolean fetchRequested = false;
    /**
     * While true, the next map load fits the camera to the markers; fitCameraToMarkers clears it.
     */
    private boolean cameraFitPending = false;
    public List<JsonData> mapActions = new ArrayList();
    protected Boolean showCurrentLocation;

    public MapElement(JsonData jsonData, UiElement uiElement) {
        super(jsonData, uiElement);
        this.markerElements = new ArrayList();
        // Defaults are set before readConfig so that configuration values override them.
        this.autoSearchDelay = 2000;
        this.pinImage = "";
        this.selectedPinImage = "";
        readConfig(jsonData);
    }

    /**
     * Records value as the selection in three ways. It sets a page-scoped temp binding that render
     * and PageLoadTask read back under withPreviousState. It stores binding[selected] in
     * VariableStore, e.g. binding "stores" and value "2" give "stores[selected]:2". It then
     * dispatches a CLICK event for the element.
     */
    private void selectMarker(String value) {
        UiElement.addTempBinding(getPage().getName(), this.instanceId, "mapSelectedIndex", "" + value);
        VariableStore.getInstance().parseAndStore(getBinding() + "[selected]:" + value);
        ActionHelper.dispatchEvent(this, "CLICK", getActivity(), this.viewHolder.getView());
    }

    /**
     * Picks the selected icon by preference: the rendered selected pin element, then the
     * downloaded bitmap, then an asynchronous load of selectedPinUrl.
     */
    private void setSelectedMarkerIcon(Marker marker, int index) {
        UiElement uiElement = this.selectedPinElement;
        if (uiElement != null && this.selectedPinView != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(ViewUtils2.viewToBitmap(uiElement, this.selectedPinView)));
            return;
        }
        Bitmap bitmap = this.selectedPinBitmap;
        if (bitmap != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        } else {
            ImageLoader.getInstance().setMarkerIcon(this.selectedPinUrl, marker);
        }
    }

    /**
     * index addresses markerPositions. rebuildMarkers fills markerElements and markerViews once per
     * pin with coordinates, so they line up with the last positions. Without a matching pin view it
     * falls back to the downloaded bitmap, then to an asynchronous load of a non-empty pinUrl.
     */
    private void setMarkerIcon(Marker marker, int index) {
        // Positions can hold one leading entry from single-position mode that has no view, so the
        // index is shifted by the difference. With 4 positions and 3 views, marker 1 uses view 0,
        // and marker 0 gets -1 and falls through to the bitmap.
        int viewIndex = index - (this.markerPositions.size() - this.markerViews.size());
        // Both lists are bounds-checked, so a missing view falls back to the bitmap icon instead
        // of throwing.
        if (this.markerElements != null && this.markerViews != null && viewIndex >= 0 && viewIndex < this.markerViews.size() && viewIndex < this.markerElements.size()) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(ViewUtils2.viewToBitmap(this.markerElements.get(viewIndex), this.markerViews.get(viewIndex))));
            return;
        }
        Bitmap bitmap = this.pinBitmap;
        if (bitmap != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        } else if (!TextUtils.isEmpty(this.pinUrl)) {
            ImageLoader.getInstance().setMarkerIcon(this.pinUrl, marker);
        }
    }

    /**
     * Rebuilds the marker data, wipes the map and draws one marker per position, using the
     * selected icon only for selectedIndex.
     */
    private void addMarkers(final GoogleMap map) {
        rebuildMarkers();
        map.clear();
        if (this.markerPositions.size() <= 0) {
            return;
        }
        // The fit waits until the cleared map has rendered, and fitCameraToMarkers does nothing
        // unless cameraFitPending is set.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                MapElement.this.fitCameraToMarkers(map);
                MapElement.this.state = "Loaded";
            }
        });
        if (this.markerPositions.size() < 1) {
            return;
        }
        for (int i = 0; i < this.markerPositions.size(); i++) {
            Marker marker = map.addMarker(new MarkerOptions().position(this.markerPositions.get(i)));
            // The string index tag is what onMarkerClicked later passes to selectMarker.
            marker.setTag("" + i);
            // selectedIndex was just recomputed by rebuildMarkers, so at most one marker gets the
            // selected icon.
            if (this.selectedIndex != -1 && i == this.selectedIndex) {
                setSelectedMarkerIcon(marker, i);
            } else {
                setMarkerIcon(marker, i);
            }
        }
    }

    /**
     * Only a redo element that has been rendered, with a view holder, is shown.
     */
    private void showRedoSearch() {
        UiElement uiElement = this.redoSearchElement;
        if (uiElement == null || uiElement.getViewHolder() == null) {
            return;
        }
        this.redoSearchElement.setShown();
    }

    /**
     * Sets the view key's scope to "no" and runs a FetchDataForMapRegion command targeted at this
     * element by name. It then flags fetchRequested so PageLoadTask skips the next camera fit.
     */
    private void fetchMapRegion() {
        DataManager.getInstance().updateScope(getViewKey(), "no");
        new ActionDispatcher(this, new JsonData("{\"cmd\":\"FetchDataForMapRegion\",\"target\":\"" + getName() + "\"}"), getActivity(), getViewHolder().getView()).execute(null);
        this.fetchRequested = true;
    }

    /**
     * Returns null when building fails, for example when no position was included.
     */
    private LatLngBounds buildBounds() {
        LatLngBounds latLngBounds = null;
        try {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng latLng : this.markerPositions) {
                builder.include(latLng);
            }
            return builder.build();
        } catch (Exception ignored) {
            return latLngBounds;
        }
    }

    /**
     * Acts once per pending fit: one marker centres at zoom, several fit their bounds, and none
     * moves nothing; the flag is cleared whenever the method gets past the guard.
     */
    private void fitCameraToMarkers(GoogleMap map) {
        if (!this.cameraFitPending) {
            return;
        }
        if (this.markerPositions.size() == 1) {
            LatLng last = this.markerPositions.get(this.markerPositions.size() - 1);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(last.latitude, this.markerPositions.get(this.markerPositions.size() - 1).longitude), this.zoom));
        }
        if (this.markerPositions.size() > 1) {
            LatLngBounds bounds = buildBounds();
            // The map_padding dimension insets the bounds so edge markers are not drawn on the map
            // border.
            int padding = (int) getActivity().getResources().getDimension(R.dimen.map_padding);
            if (bounds != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            }
        }
        this.cameraFitPending = false;
    }

    /**
     * The bitmaps arrive asynchronously. Until then the icon setters load the URL through
     * ImageLoader. A failed load leaves the field null. Each pin is fetched only when its URL is
     * non-empty.
     */
    private void loadPinImages(CcmdActivity activity) {
        if (this.pinBitmap == null && !TextUtils.isEmpty(this.pinUrl)) {
            Picasso.get().load(this.pinUrl).into(new Target() {
                @Override
                public void onBitmapFailed(Exception exception, Drawable drawable) {
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    MapElement.this.pinBitmap = bitmap;
                }
            });
        }
        if (this.selectedPinBitmap == null && !TextUtils.isEmpty(this.selectedPinUrl)) {
            Picasso.get().load(this.selectedPinUrl).into(new Target() {
                @Override
                public void onBitmapFailed(Exception exception, Drawable drawable) {
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    MapElement.this.selectedPinBitmap = bitmap;
                }
            });
        }
    }

    /**
     * Asks CoreLocationManager for a location, then moves the camera to the stored
     * "CurrentLocation" at zoom; with nothing stored it returns before changing the animating
     * flag.
     */
    private void moveToCurrentLocation(final GoogleMap map, final boolean animated) {
        CoreLocationManager.requestCurrentLocation();
        JsonData data = DataManager.getInstance().getData("CurrentLocation");
        if (data == null || data.isEmpty()) {
            return;
        }
        // With animated true, the camera move that follows passes CameraMoveListener's check and
        // so is treated like a user move.
        animating = animated;
        double latitude = Double.parseDouble(data.getStringOrEmpty("latitude"));
        double longitude = Double.parseDouble(data.getStringOrEmpty("longitude"));
        LatLng latLng = new LatLng(latitude, longitude);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, this.zoom));
    }

    /**
     * Prefers the cached map view, otherwise looks it up in the rendered layout, and returns null
     * when there is neither.
     */
    private MapView findMapView() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            return mapView;
        }
        PercentFrameLayout percentFrameLayout = (PercentFrameLayout) this.viewHolder.getView();
        if (percentFrameLayout != null) {
            return (MapView) percentFrameLayout.findViewById(R.id.mapView);
        }
        return null;
    }

    /**
     * Reads binding[selected] through VariableStore; an empty value means no selection and gives
     * -1.
     */
    private int getSelectedIndex() {
        VariableStore variableStore = VariableStore.getInstance();
        StringBuilder sb = new StringBuilder();
        sb.append(getBinding());
        sb.append("[selected]");
        String formatValue = variableStore.formatValue(sb.toString());
        if (!TextUtils.isEmpty(formatValue)) {
            return Integer.parseInt(formatValue);
        }
        return -1;
    }

    // The larger of the visible region's width (right to left edge midpoints) and height (far to near).
    private float calculateRegionDistance(VisibleRegion visibleRegion) {
        float[] firstResult = new float[2];
        float[] secondResult = new float[2];
        LatLng farRight = visibleRegion.farRight;
        LatLng farLeft = visibleRegion.farLeft;
        LatLng nearRight = visibleRegion.nearRight;
        LatLng nearLeft = visibleRegion.nearLeft;
        double rightLatitude = (farRight.latitude + nearRight.latitude) / 2.0d;
        double rightLongitude = (farRight.longitude + nearRight.longitude) / 2.0d;
        double leftLatitude = (farLeft.latitude + nearLeft.latitude) / 2.0d;
        double leftLongitude = (farLeft.longitude + nearLeft.longitude) / 2.0d;
        // distanceBetween writes the distance in metres into element 0; this first measure runs
        // between the midpoints of the right and left edges.
        Location.distanceBetween(rightLatitude, rightLongitude, leftLatitude, leftLongitude, firstResult);
        double rightLatitude2 = (farRight.latitude + farLeft.latitude) / 2.0d;
        double rightLongitude2 = (farRight.longitude + farLeft.longitude) / 2.0d;
        double leftLatitude2 = (nearRight.latitude + nearLeft.latitude) / 2.0d;
        double leftLongitude2 = (nearRight.longitude + nearLeft.longitude) / 2.0d;
        Location.distanceBetween(rightLatitude2, rightLongitude2, leftLatitude2, leftLongitude2, secondResult);
        // E.g. a region 3200 m wide and 5100 m tall returns 5100, which CameraIdleListener
        // compares with maxZoomOutDistance.
        return firstResult[0] > secondResult[0] ? firstResult[0] : secondResult[0];
    }

    /**
     * Clears the selection and loads actions from the snapshot if none are held. It dispatches MAP
     * unless the list is empty and there is no single action; a null list still dispatches.
     */
    private void onMapClicked() {
        this.state = "MapClicked";
        VariableStore.getInstance().remove(getBinding() + "[selected]");
        if (this.mapActions == null || this.mapActions.size() == 0 || this.mapActionsElement == null) {
            readActions(getSnapshot());
        }
        List<JsonData> actionList = getActionList("MAP");
        JsonData action = getAction("MAP");
        if (actionList != null && actionList.size() <= 0 && action == null) {
            return;
        }
        ActionHelper.dispatchEvent(this, "MAP", getActivity(), this.viewHolder.getView());
    }

    /**
     * Loads actions lazily as onMapClicked does, then selects by the index tag that addMarkers
     * set; an empty tag selects nothing.
     */
    private void onMarkerClicked(Marker marker) {
        if (this.mapActions == null || this.mapActions.size() == 0 || this.mapActionsElement == null) {
            readActions(getSnapshot());
        }
        String tag = (String) marker.getTag();
        if (!TextUtils.isEmpty(tag)) {
            selectMarker(tag);
        }
    }

    private void hideRedoSearch() {
        UiElement uiElement = this.redoSearchElement;
        if (uiElement == null || uiElement.getViewHolder() == null) {
            return;
        }
        this.redoSearchElement.setHidden();
    }

    /**
     * Reads settings once, from the constructor: default zoom level 10, maximum zoom-out distance
     * 128000 m, pin images, optional element definitions and the auto-search delay.
     */
    private void readConfig(JsonData config) {
        this.defaultZoom = config.getIntOrDefault("defaultZoomLevel", 10);
        this.showCurrentLocation = config.getBoolean("showCurrentLocation");
        this.latitudeBinding = config.getStringOrEmpty("latitudeBinding");
        this.longitudeBinding = config.getStringOrEmpty("longitudeBinding");
        this.imageSource = config.getStringOrEmpty("imageSource");
        // The redo element comes from a nested object, while the pin, selected pin and
        // out-of-range definitions are read as JSON strings.
        if (config.hasKey("mapRedoSearchElement")) {
            this.redoSearchElement = UiElement.createElement(config.getObject("mapRedoSearchElement"), this);
        }
        this.maxZoomOutDistance = config.getIntOrDefault("maxZoomOutDistance", 128000);
        this.pinImage = config.getStringOrEmpty("pinImage");
        this.selectedPinImage = config.getStringOrEmpty("selectedPinImage");
        // With imageSource "URL" in any case, the pin image values are used as URLs directly;
        // otherwise ImageCdnHelper builds the URLs from the source and the image names.
        if (this.imageSource.equalsIgnoreCase("URL")) {
            this.pinUrl = this.pinImage;
            this.selectedPinUrl = this.selectedPinImage;
        } else {
            this.pinUrl = ImageCdnHelper.buildImageUrl(this.imageSource, this.pinImage);
            this.selectedPinUrl = ImageCdnHelper.buildImageUrl(this.imageSource, this.selectedPinImage);
        }
        if (config.hasKey("pinElement")) {
            this.pinElement = UiElement.createElement(new JsonData(config.getStringOrEmpty("pinElement")), this);
        }
        if (config.hasKey("selectedPinElement")) {
            String stringOrEmpty = config.getStringOrEmpty("selectedPinElement");
            // Every occurrence of the binding gets "[selected]" appended, so binding "stores"
            // turns "stores.name" into "stores[selected].name" and the element reads the selected
            // item.
            String selectedDefinition = stringOrEmpty.replace(getBinding(), getBinding() + "[selected]");
            this.selectedPinElement = UiElement.createElement(new JsonData(selectedDefinition), this);
        }
        if (config.hasKey("autoSearchDelay")) {
            String delay = config.getStringOrEmpty("autoSearchDelay");
            // An empty delay keeps the 2000 ms default.
            if (!TextUtils.isEmpty(delay)) {
                this.autoSearchDelay = CodecUtils.parseDuration(delay);
            }
        }
        if (config.hasKey("mapOutOfRangeInfoElement")) {
            this.outOfRangeElement = UiElement.createElement(new JsonData(config.getStringOrEmpty("mapOutOfRangeInfoElement")), this);
        }
    }

    private static void logRenderer(MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Logger.debug("MapElement_", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Logger.debug("MapElement_", "The legacy version of the renderer is used.");
                break;
            default:
                break;
        }
    }

    /**
     * Draws the markers once the map is ready; a null view does nothing.
     */
    private void requestMap(MapView mapView) {
        if (mapView == null) {
            return;
        }
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                MapElement.this.addMarkers(map);
            }
        });
    }

    /**
     * Once the map is ready, enables the my-location layer and button when showCurrentLocation is
     * set and CoreLocationManager.getLocation parses to a positive number, then restyles the
     * button.
     */
    private void setupLocation() {
        final MapView foundMapView = findMapView();
        if (foundMapView == null) {
            return;
        }
        foundMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                if (MapElement.this.showCurrentLocation.booleanValue() && Integer.parseInt(CoreLocationManager.getLocation(MapElement.this.getActivity())) > 0) {
                    map.setMyLocationEnabled(MapElement.this.showCurrentLocation.booleanValue());
                    map.getUiSettings().setMyLocationButtonEnabled(true);
                    MapElement.this.showMyLocationButton();
                }
            }
        });
    }

    private View createPinView(JsonData data) {
        return UiElement.createElement(data, this).render(getActivity(), this.pageElement);
    }

    /**
     * Rebuilds markerPositions, markerElements, markerViews and the selected pin view from the
     * current data; refreshValue runs first so baseKey, the coordinates and pinCount are current.
     */
    private void rebuildMarkers() {
        refreshValue();
        this.markerPositions.clear();
        this.markerElements.clear();
        this.markerViews.clear();
        this.selectedPinView = null;
        this.selectedIndex = -1;
        // Single-position mode: with no base key, or one that points at the selected item, the
        // element's own coordinates give one marker placed ahead of any pins.
        if ((TextUtils.isEmpty(this.baseKey) || this.baseKey.endsWith("[selected]")) && !TextUtils.isEmpty(this.latitudeValue) && !TextUtils.isEmpty(this.longitudeValue)) {
            this.markerPositions.add(new LatLng(Double.parseDouble(this.latitudeValue), Double.parseDouble(this.longitudeValue)));
        }
        if (!TextUtils.isEmpty(this.baseKey) && this.pinCount > 0) {
            String binding = getBinding();
            // indexKey is the binding's last dotted segment, e.g. "data.stores" gives "stores";
            // with no dot, lastIndexOf returns -1 and the whole binding is used.
            String indexKey = binding.substring(getBinding().lastIndexOf(".") + 1);
            for (int i = 0; i < this.pinCount; i++) {
                // The index is stored as a temp variable before pin i is resolved or rendered, so
                // bindings inside the pin template can refer to the current item.
                VariableStore.getInstance().setTemp(indexKey, i);
                StringBuilder sb = new StringBuilder();
                sb.append(this.baseKey);
                // E.g. baseKey "stores" and i 2 give "stores[2]", which replaceIndexedPath
                // combines with each coordinate binding.
                sb.append("[" + i + "]");
                String basePath = sb.toString();
                String latitude = DataManager.getInstance().getValue(ViewUtils2.replaceIndexedPath(basePath, this.latitudeBinding));
                String longitude = DataManager.getInstance().getValue(ViewUtils2.replaceIndexedPath(basePath, this.longitudeBinding));
                // A pin with empty coordinates adds neither a position nor a pin view.
                if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)) {
                    continue;
                }
                this.markerPositions.add(new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude)));
                if (this.pinElement != null) {
                    // Each pin gets its own element, built from a copy of the template snapshot
                    // and named with an "_i" suffix so the pins stay distinct.
                    UiElement markerElement = UiElement.createElement(new JsonData(this.pinElement.getSnapshot().toString()), this);
                    markerElement.setName(markerElement.getName() + "_" + i);
                    this.markerElements.add(markerElement);
                    this.markerViews.add(markerElement.render(getActivity(), this.pageElement));
                    markerElement.setAnalyticsTag(basePath);
                }
            }
        }
        // Selection applies only when a selected pin image or a selected pin element is
        // configured.
        if (!TextUtils.isEmpty(this.selectedPinImage) || this.selectedPinElement != null) {
            int storedIndex = getSelectedIndex();
            this.selectedIndex = storedIndex;
            if (this.autoSelect) {
                String currentState = this.state;
                // Auto-select picks the first pin only when nothing is stored and the state
                // records no explicit choice, so a selection cleared by a map click stays cleared.
                if (currentState != "MarkerSelected" && currentState != "MapClicked" && storedIndex == -1 && this.pinCount > 0) {
                    this.selectedIndex = 0;
                    selectMarker("0");
                }
            }
            UiElement uiElement = this.selectedPinElement;
            // The selected element is renamed with the index and rendered once; with no selection
            // its name ends in "_Selected_-1" and its analytics tag uses baseKey[-1].
            if (uiElement != null) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append(this.selectedPinElement.getName());
                sb2.append("_Selected_");
                sb2.append(this.selectedIndex);
                uiElement.setName(sb2.toString());
                this.selectedPinView = this.selectedPinElement.render(getActivity(), this.pageElement);
                StringBuilder sb3 = new StringBuilder();
                sb3.append(this.baseKey);
                sb3.append("[" + this.selectedIndex + "]");
                this.selectedPinElement.setAnalyticsTag(sb3.toString());
            }
        }
    }

    /**
     * Swaps the map's my-location button icon for btn_recenter, only when location is shown,
     * location settings are on and the app has a drawable of that name.
     */
    private void showMyLocationButton() {
        if (!this.showCurrentLocation.booleanValue() || !CoreLocationManager.isLocationSettingsEnabled(getActivity())) {
            return;
        }
        Resources resources = getActivity().getResources();
        if (resources.getIdentifier("btn_recenter", "drawable", this.getActivity().getPackageName()) != 0) {
            ImageView imageView = null;
            try {
                // The button is looked up by tag first and then by id 2; a view of another type is
                // skipped through the caught ClassCastException.
                imageView = (ImageView) this.mapView.findViewWithTag("GoogleMapMyLocationButton");
            } catch (ClassCastException ignored) {
            }
            if (imageView == null) {
                try {
                    imageView = (ImageView) this.mapView.findViewById(2);
                } catch (ClassCastException ignored) {
                }
            }
            if (imageView != null) {
                imageView.setImageResource(R.drawable.btn_recenter);
            }
        }
    }

    /**
     * Also matches when the pin or selected pin definition text contains the binding's first
     * dotted segment, e.g. "stores" for "stores.name", so data used inside pins counts as this
     * element's binding.
     */
    @Override
    public boolean matchesBinding(String binding) {
        boolean matchesBinding = super.matchesBinding(binding);
        String[] split = binding.split("\\.");
        JsonData definition = getDefinition();
        if (!TextUtils.isEmpty(definition.getStringOrEmpty("pinElement"))) {
            String pinDefinition = getDefinition().getStringOrEmpty("pinElement");
            if (pinDefinition.contains(split[0])) {
                return true;
            }
        }
        if (!TextUtils.isEmpty(getDefinition().getStringOrEmpty("selectedPinElement"))) {
            String selectedDefinition = getDefinition().getStringOrEmpty("selectedPinElement");
            if (selectedDefinition.contains(split[0])) {
                return true;
            }
        }
        return matchesBinding;
    }

    /**
     * "MAP", in any case, resolves to the object form of mapActions; other names use the base
     * lookup.
     */
    @Override
    public JsonData getAction(String action) {
        if (action.toUpperCase().equals("MAP")) {
            return this.mapActionsElement;
        }
        return super.getAction(action);
    }

    /**
     * Decides whether a data load changes this map's selection. The key must occur within
     * binding[selected], e.g. "stores" within "stores[selected]". A selection must exist unless
     * the map was just clicked. The index must also differ from the one used in the last rebuild.
     * Only then is the index cached for the page and true returned.
     */
    @Override
    public boolean isLoadTriggered(String key) {
        StringBuilder sb = new StringBuilder();
        sb.append(getBinding());
        sb.append("[selected]");
        if (!sb.toString().contains(key)) {
            return false;
        }
        int selectedIndex = getSelectedIndex();
        if (selectedIndex < 0 && this.state != "MapClicked") {
            return false;
        }
        if (this.selectedIndex == getSelectedIndex()) {
            return false;
        }
        UiElement page = getPage();
        UiElement.addTempBinding(page.getName(), this.instanceId, "mapSelectedIndex", "" + selectedIndex);
        return true;
    }

    @Override
    public boolean hasActions() {
        if (this.mapActions.size() > 0 || this.mapActionsElement != null) {
            return true;
        }
        return super.hasActions();
    }

    /**
     * Builds the view tree and starts the map; onBind redraws markers in the "Initialized" state
     * set here.
     */
    @Override
    public View render(CcmdActivity activity, JsonData pageElement) {
        this.state = "Initialized";
        MapsInitializer.initialize(getActivity(), MapsInitializer.Renderer.LATEST, new OnMapsSdkInitializedCallback() {
            @Override
            public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
                MapElement.logRenderer(renderer);
            }
        });
        PercentFrameLayout percentFrameLayout = new PercentFrameLayout(activity);
        this.pageElement = pageElement;
        this.viewHolder = new TouchHandler(percentFrameLayout, this);
        setActivity(activity);
        // The handler and the empty pending list must exist before MapSetupCallback installs the
        // camera listeners that use them.
        this.handler = getActivity().getHandler();
        this.pendingCallbacks = new ArrayList();
        loadPinImages(activity);
        View inflate = activity.getLayoutInflater().inflate(R.layout.view_map, (ViewGroup) null);
        // Re-rendering pauses and destroys the previous map view before replacing it.
        if (this.mapView != null) {
            this.mapView.onPause();
            this.mapView.onDestroy();
        }
        this.mapView = (MapView) inflate.findViewById(R.id.mapView);
        // MapView only initialises and draws after its owner forwards onCreate and onResume to it.
        this.mapView.onCreate(null);
        this.mapView.onResume();
        // The first map load fits the camera to whatever markers exist by then.
        this.cameraFitPending = true;
        this.mapView.getMapAsync(new MapSetupCallback(this, percentFrameLayout));
        percentFrameLayout.addView(inflate);
        if (this.redoSearchElement != null) {
            this.redoSearchView = this.redoSearchElement.render(activity, pageElement);
            // Redo search starts gone and the out-of-range view below starts invisible; camera
            // idle handling reveals them.
            this.redoSearchView.setVisibility(8);
            percentFrameLayout.addView(this.redoSearchView);
        }
        if (this.outOfRangeElement != null) {
            this.outOfRangeView = this.outOfRangeElement.render(activity, pageElement);
            this.outOfRangeView.setVisibility(4);
            percentFrameLayout.addView(this.outOfRangeView);
        }
        showMyLocationButton();
        // withPreviousState must hold "true" in any case, and a cached index is reapplied only if
        // it is above 0.
        if (pageElement.hasKey("withPreviousState") && pageElement.getStringOrEmpty("withPreviousState").equalsIgnoreCase("true")) {
            Integer cachedInteger = UiElement.getCachedInteger(getPage().getName(), this.instanceId, "mapSelectedIndex");
            if (cachedInteger != null && cachedInteger.intValue() > 0) {
                this.selectedIndex = cachedInteger.intValue();
            }
        }
        runActions(pageElement);
        if (this.pinElement != null) {
            this.pinView = createPinView(new JsonData(this.pinElement.getSnapshot().toString()));
        }
        return this.viewHolder.getView();
    }

    /**
     * Recomputes the keys, coordinates and pin count that rebuildMarkers reads.
     */
    @Override
    public void refreshValue() {
        super.refreshValue();
        // Inside an active binding, the paths are resolved against the analytics tag through
        // replaceIndexedPath; otherwise the raw bindings are used.
        if (isBindingActive()) {
            this.baseKey = ViewUtils2.replaceIndexedPath(getAnalyticsTag(), getBinding());
            this.latitudeKey = ViewUtils2.replaceIndexedPath(getAnalyticsTag(), this.latitudeBinding);
            this.longitudeKey = ViewUtils2.replaceIndexedPath(getAnalyticsTag(), this.longitudeBinding);
        } else {
            this.baseKey = getBinding();
            this.latitudeKey = this.latitudeBinding;
            this.longitudeKey = this.longitudeBinding;
        }
        // An empty key leaves the previous coordinate value in place.
        if (!TextUtils.isEmpty(this.latitudeKey)) {
            this.latitudeValue = DataManager.getInstance().getValue(this.latitudeKey);
        }
        if (!TextUtils.isEmpty(this.longitudeKey)) {
            this.longitudeValue = DataManager.getInstance().getValue(this.longitudeKey);
        }
        String countValue = this.value;
        // An unparsable value is logged and leaves pinCount unchanged, while an empty one sets it
        // to 0.
        if (!TextUtils.isEmpty(countValue)) {
            try {
                this.pinCount = Integer.parseInt(countValue);
            } catch (NumberFormatException e) {
                StringBuilder sb = new StringBuilder();
                sb.append("NumberFormatException : ");
                sb.append(e.getMessage());
                Logger.error("MapElement_", sb.toString());
            }
        } else {
            this.pinCount = 0;
        }
    }

    /**
     * Unrendered elements ignore loads; a load that changes the selection sets "MarkerSelected" so
     * that onBind redraws the markers.
     */
    @Override
    public void onReady(String jsonData) {
        if (getViewHolder() == null) {
            return;
        }
        if (isLoadTriggered(jsonData)) {
            this.state = "MarkerSelected";
            onBind();
        }
    }

    /**
     * Refreshes the location layer, and when the key matches this element's binding, posts
     * PageLoadTask on the UI thread to apply the new data.
     */
    @Override
    public void onFailed(String jsonData) {
        if (getViewHolder() == null) {
            return;
        }
        setupLocation();
        if (matchesBinding(jsonData) && getActivity() != null) {
            getActivity().runOnUiThread(new PageLoadTask(this));
        }
    }

    /**
     * Only "Initialized", "DataChanged" and "MarkerSelected", in any case, lead to a redraw, so
     * binds after camera moves or map clicks leave the markers as they are.
     */
    @Override
    public void onBind() {
        if (this.state.equalsIgnoreCase("Initialized") || this.state.equalsIgnoreCase("DataChanged") || this.state.equalsIgnoreCase("MarkerSelected")) {
            if (this.mapView != null) {
                requestMap(this.mapView);
            } else {
                PercentFrameLayout percentFrameLayout = (PercentFrameLayout) this.viewHolder.getView();
                if (percentFrameLayout != null) {
                    requestMap((MapView) percentFrameLayout.findViewById(R.id.mapView));
                }
            }
        }
    }

    /**
     * Tears down the map view and clears the marker data, leaving cameraFitPending set so the next
     * map fits its markers. Nothing happens while the activity is finishing, and any exception is
     * only printed.
     */
    @Override
    public void reset() {
        try {
            if (this.mapView != null && !getActivity().isFinishing()) {
                TouchHandler holder = this.viewHolder;
                if (holder != null && holder.getView() != null) {
                    ViewGroup group = (PercentFrameLayout) this.viewHolder.getView();
                    if (group != null) {
                        this.mapView.onPause();
                        this.mapView.onDestroy();
                        group.removeView(this.mapView);
                        this.mapView = null;
                    }
                    this.markerPositions.clear();
                    this.markerElements.clear();
                    this.markerViews.clear();
                    this.pinView = null;
                    this.selectedPinView = null;
                    this.selectedIndex = -1;
                    this.cameraFitPending = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the held list in place, then takes an array mapActions as the list or an object as
     * mapActionsElement; with no such key the list stays empty.
     */
    @Override
    protected void readActions(JsonData snapshot) {
        super.readActions(snapshot);
        List<JsonData> list = this.mapActions;
        if (list != null) {
            list.clear();
        }
        if (snapshot.hasKey("mapActions")) {
            if (snapshot.isArray("mapActions")) {
                this.mapActions = snapshot.getDataList("mapActions");
            } else {
                this.mapActionsElement = snapshot.getObject("mapActions");
            }
        }
    }

    @Override
    public List<JsonData> getActionList(String key) {
        if (key.toUpperCase().equals("MAP")) {
            return this.mapActions;
        }
        return super.getActionList(key);
    }

    /**
     * Clears the marker data without touching the map view, as CameraIdleListener does after a
     * zoom-out past the limit; the next load refits the camera.
     */
    public void clearMarkers() {
        this.markerPositions.clear();
        this.markerElements.clear();
        this.markerViews.clear();
        this.pinView = null;
        this.selectedPinView = null;
        this.selectedIndex = -1;
        this.cameraFitPending = true;
    }

    // Accessors used by the map callback classes of this package.
    static boolean getFetchRequested(MapElement mapElement) {
        return mapElement.fetchRequested;
    }

    static int getAutoSearchDelay(MapElement mapElement) {
        return mapElement.autoSearchDelay;
    }

    static List<Runnable> getPendingCallbacks(MapElement mapElement) {
        return mapElement.pendingCallbacks;
    }

    static int getPinCount(MapElement mapElement) {
        return mapElement.pinCount;
    }

    static String getState(MapElement mapElement) {
        return mapElement.state;
    }

    static Handler getHandler(MapElement mapElement) {
        return mapElement.handler;
    }

    static UiElement getOutOfRangeElement(MapElement mapElement) {
        return mapElement.outOfRangeElement;
    }

    static View getOutOfRangeView(MapElement mapElement) {
        return mapElement.outOfRangeView;
    }

    static UiElement getRedoSearchElement(MapElement mapElement) {
        return mapElement.redoSearchElement;
    }

    static int getMaxZoomOutDistance(MapElement mapElement) {
        return mapElement.maxZoomOutDistance;
    }

    static List<UiElement> getMarkerElements(MapElement mapElement) {
        return mapElement.markerElements;
    }

    static View getRedoSearchView(MapElement mapElement) {
        return mapElement.redoSearchView;
    }

    static JsonData getPageElement(MapElement mapElement) {
        return mapElement.pageElement;
    }

    static void setFetchRequested(MapElement mapElement, boolean fetchRequested) {
        mapElement.fetchRequested = fetchRequested;
    }

    static void setCameraFitPending(MapElement mapElement, boolean cameraFitPending) {
        mapElement.cameraFitPending = cameraFitPending;
    }

    static void setState(MapElement mapElement, String state) {
        mapElement.state = state;
    }

    static void setPinBitmap(MapElement mapElement, Bitmap bitmap) {
        mapElement.pinBitmap = bitmap;
    }

    static void setSelectedPinBitmap(MapElement mapElement, Bitmap bitmap) {
        mapElement.selectedPinBitmap = bitmap;
    }

    static void fitCameraTo(MapElement mapElement, GoogleMap map) {
        mapElement.fitCameraToMarkers(map);
    }

    static void applyLocationCamera(MapElement mapElement, GoogleMap map, boolean animated) {
        mapElement.moveToCurrentLocation(map, animated);
    }

    static float regionDistance(MapElement mapElement, VisibleRegion region) {
        return mapElement.calculateRegionDistance(region);
    }

    static void handleMapClick(MapElement mapElement) {
        mapElement.onMapClicked();
    }

    static void handleMarkerClick(MapElement mapElement, Marker marker) {
        mapElement.onMarkerClicked(marker);
    }

    static void hideRedo(MapElement mapElement) {
        mapElement.hideRedoSearch();
    }

    static void refreshMyLocationButton(MapElement mapElement) {
        mapElement.showMyLocationButton();
    }

    static void selectMarkerWrapper(MapElement mapElement, String value) {
        mapElement.selectMarker(value);
    }

    static void addMarkersTo(MapElement mapElement, GoogleMap map) {
        mapElement.addMarkers(map);
    }

    static void showRedo(MapElement mapElement) {
        mapElement.showRedoSearch();
    }

    static void requestMapRegion(MapElement mapElement) {
        mapElement.fetchMapRegion();
    }

    static boolean isAnimating() {
        return animating;
    }

    static void setAnimating(boolean value) {
        animating = value;
    }
}
