// Stand-in for Play services' CameraUpdateFactory: builds camera updates in Web Mercator pixels
// (see Projection). Tilt and bearing are kept as they are.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(p -> new CameraPosition(latLng, zoom, p.camera.tilt, p.camera.bearing));
    }

    /** Moves the camera target by the given pixels (right and down are positive). */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate(p -> new CameraPosition(p.latLngAt(p.centreX + xPixel, p.centreY + yPixel),
                p.camera.zoom, p.camera.tilt, p.camera.bearing));
    }

    /**
     * The largest zoom at which the bounds fit the map area less the padding on each side, centred
     * on the bounds. Throws IllegalStateException while the map view has no size.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(p -> {
            if (p.width == 0 || p.height == 0) {
                throw new IllegalStateException("newLatLngBounds: map size can't be 0 (no layout yet)");
            }
            double west = Projection.worldX(bounds.southwest.longitude, Projection.TILE);
            double east = Projection.worldX(bounds.northeast.longitude, Projection.TILE);
            if (east < west) {
                east += Projection.TILE;
            }
            double north = Projection.worldY(bounds.northeast.latitude, Projection.TILE);
            double south = Projection.worldY(bounds.southwest.latitude, Projection.TILE);
            double w = Math.max(1, p.right - p.left - 2 * padding);
            double h = Math.max(1, p.bottom - p.top - 2 * padding);
            double zoom = Math.min(log2(w / (east - west)), log2(h / (south - north)));
            LatLng centre = Projection.latLng((west + east) / 2, (north + south) / 2, Projection.TILE);
            return new CameraPosition(centre, (float) zoom, p.camera.tilt, p.camera.bearing);
        });
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
