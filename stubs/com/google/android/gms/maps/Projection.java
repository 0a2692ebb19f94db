// Stand-in for com.google.android.gms.maps.Projection (play-services-maps): a snapshot of the
// camera that turns earth points into view pixels and back. Plain Web Mercator: at zoom z the
// world is 256 dp * 2^z wide, the camera target sits in the middle of the view, no tilt or
// bearing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double MAX_LATITUDE = 85.05112878;

    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, float density, int width, int height) {
        this.worldSize = worldSize(zoom, density);
        this.centerX = x(target.longitude) * worldSize;
        this.centerY = y(target.latitude) * worldSize;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLngBounds bounds = new LatLngBounds.Builder().include(farLeft).include(farRight)
                .include(nearLeft).include(nearRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    Point toScreenLocation(LatLng point) {
        double px = x(point.longitude) * worldSize - centerX + width / 2.0;
        double py = y(point.latitude) * worldSize - centerY + height / 2.0;
        return new Point((int) Math.round(px), (int) Math.round(py));
    }

    LatLng fromScreenLocation(Point point) {
        double wx = (centerX + point.x - width / 2.0) / worldSize;
        double wy = (centerY + point.y - height / 2.0) / worldSize;
        return new LatLng(latitude(wy), longitude(wx));
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** Longitude as a share of the world's width, 0 at -180 and 1 at 180. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a share of the world's height, 0 at the north edge and 1 at the south. */
    static double y(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1.0 - Math.log(Math.tan(phi) + 1.0 / Math.cos(phi)) / Math.PI) / 2.0;
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }
}
