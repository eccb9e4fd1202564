// Stand-in for Play services' Projection: Web Mercator for one camera and map size. The world is
// 256 px * 2^zoom wide; the camera target sits at the centre of the map area, which is the map
// view less its padding. Screen points are in the map view's coordinates.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE = 256;
    private static final double MAX_LATITUDE = 85.0511287798;

    final CameraPosition camera;
    final int width;
    final int height;
    final int left;
    final int top;
    final int right;
    final int bottom;
    final double centreX;
    final double centreY;
    private final double world;
    private final double targetX;
    private final double targetY;

    Projection(CameraPosition camera, int width, int height, int padLeft, int padTop, int padRight, int padBottom) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        left = padLeft;
        top = padTop;
        right = Math.max(left, width - padRight);
        bottom = Math.max(top, height - padBottom);
        centreX = (left + right) / 2.0;
        centreY = (top + bottom) / 2.0;
        world = TILE * Math.pow(2, camera.zoom);
        targetX = worldX(camera.target.longitude, world);
        targetY = worldY(camera.target.latitude, world);
    }

    static double worldX(double longitude, double world) {
        return (longitude + 180) / 360 * world;
    }

    static double worldY(double latitude, double world) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    static LatLng latLng(double x, double y, double world) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        return new LatLng(lat, x / world * 360 - 180);
    }

    LatLng latLngAt(double screenX, double screenY) {
        return latLng(targetX + screenX - centreX, targetY + screenY - centreY, world);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude, world) - targetX;
        dx = ((dx + world / 2) % world + world) % world - world / 2;
        double dy = worldY(location.latitude, world) - targetY;
        return new Point((int) Math.round(centreX + dx), (int) Math.round(centreY + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLngAt(point.x, point.y);
    }

    /** The region of the map area; when the area is wider than the world it spans all longitudes. */
    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = latLngAt(left, bottom);
        LatLng nearRight = latLngAt(right, bottom);
        LatLng farLeft = latLngAt(left, top);
        LatLng farRight = latLngAt(right, top);
        LatLngBounds bounds = right - left >= world
                ? new LatLngBounds(new LatLng(nearLeft.latitude, -180), new LatLng(farRight.latitude, Math.nextDown(180.0)))
                : new LatLngBounds(nearLeft, farRight);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
