/*
 * Holds a latitude/longitude bounding box together with a centre point. The box is built either
 * from a distance around a Location or from a map's LatLngBounds. The range setters store the
 * smaller value as min and the larger as max, so callers may pass the two ends in either order.
 */
package app.data;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class GeoBox {
    private double latitude;
    private Location location;
    private double longitude;
    private double maxLatitude;
    private double maxLongitude;
    private double minLatitude;
    private double minLongitude;

    public GeoBox(double minLongitude, double maxLongitude, double minLatitude, double maxLatitude, double longitude, double latitude) {
        setLatitudeRange(minLatitude, maxLatitude);
        setLongitudeRange(minLongitude, maxLongitude);
        setLatitude(latitude);
        setLongitude(longitude);
    }

    /**
     * Sets only the centre, leaving min and max bounds at 0 until a range setter runs, as
     * aroundLocation does.
     */
    public GeoBox(Location location) {
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
    }

    /**
     * Converts a distance into degrees. Location.distanceBetween measures how many meters one
     * degree of latitude and one degree of longitude span at this point, and the distance is
     * divided by each. For example, 1000 meters against about 111,000 meters per degree of
     * latitude gives roughly 0.009 degrees on each side. Longitude degrees shrink toward the
     * poles, so the longitude delta grows with latitude.
     */
    public static GeoBox aroundLocation(Location location, Distance distance) {
        GeoBox geoBox = new GeoBox(location);
        float[] results = new float[1];
        // length of one degree of latitude at this location
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), location.getLatitude() + 1.0d, location.getLongitude(), results);
        Distance latitudeDegree = new Distance(Distance.DistanceUnit.METERS, results[0]);
        // length of one degree of longitude at this location
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), location.getLatitude(), location.getLongitude() + 1.0d, results);
        Distance longitudeDegree = new Distance(Distance.DistanceUnit.METERS, results[0]);
        double latitudeDelta = distance.convertTo(Distance.DistanceUnit.METERS) / latitudeDegree.convertTo(Distance.DistanceUnit.METERS);
        // Passed as upper then lower; setLatitudeRange puts them in order.
        geoBox.setLatitudeRange(location.getLatitude() + latitudeDelta, location.getLatitude() - latitudeDelta);
        double longitudeDelta = distance.convertTo(Distance.DistanceUnit.METERS) / longitudeDegree.convertTo(Distance.DistanceUnit.METERS);
        geoBox.setLongitudeRange(location.getLongitude() + longitudeDelta, location.getLongitude() - longitudeDelta);
        return geoBox;
    }

    /**
     * Takes the min and max of the two corners on each axis, so the box comes out the same however
     * the corners are labelled. The centre comes from location, not from the bounds.
     */
    public static GeoBox fromBounds(Location location, LatLngBounds latLngBounds) {
        LatLng northeast = latLngBounds.northeast;
        LatLng southwest = latLngBounds.southwest;
        double minLongitude = Math.min(northeast.longitude, southwest.longitude);
        double maxLongitude = Math.max(latLngBounds.northeast.longitude, latLngBounds.southwest.longitude);
        double minLatitude = Math.min(latLngBounds.northeast.latitude, latLngBounds.southwest.latitude);
        double maxLatitude = Math.max(latLngBounds.northeast.latitude, latLngBounds.southwest.latitude);
        return new GeoBox(minLongitude, maxLongitude, minLatitude, maxLatitude, location.getLongitude(), location.getLatitude());
    }

    public double getMaxLatitude() {
        return this.maxLatitude;
    }

    public double getMaxLongitude() {
        return this.maxLongitude;
    }

    public double getMinLatitude() {
        return this.minLatitude;
    }

    public double getMinLongitude() {
        return this.minLongitude;
    }

    /**
     * Each coordinate change also resets location to null, so nothing stored there refers to the
     * earlier point.
     */
    public void setLatitude(double d) {
        this.latitude = d;
        this.location = null;
    }

    public void setLongitude(double d) {
        this.longitude = d;
        this.location = null;
    }

    /**
     * Order of d and d2 does not matter: setLatitudeRange(10, 5) and setLatitudeRange(5, 10) both
     * give min 5 and max 10.
     */
    public void setLatitudeRange(double d, double d2) {
        if (Integer.parseInt("0") == 0) {
            setMinLatitude(Math.min(d, d2));
        }
        setMaxLatitude(Math.max(d, d2));
    }

    /**
     * Same ordering rule as setLatitudeRange, applied to longitude.
     */
    public void setLongitudeRange(double d, double d2) {
        if (Integer.parseInt("0") == 0) {
            setMinLongitude(Math.min(d, d2));
        }
        setMaxLongitude(Math.max(d, d2));
    }

    public void setMaxLatitude(double d) {
        this.maxLatitude = d;
    }

    public void setMaxLongitude(double d) {
        this.maxLongitude = d;
    }

    public void setMinLatitude(double d) {
        this.minLatitude = d;
    }

    public void setMinLongitude(double d) {
        this.minLongitude = d;
    }
}
