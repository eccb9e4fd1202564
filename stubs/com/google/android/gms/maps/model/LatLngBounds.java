// Stand-in for Play services' LatLngBounds: a latitude/longitude rectangle, which may cross the
// 180th meridian (then southwest.longitude > northeast.longitude).
package com.google.android.gms.maps.model;

/**
 * Unlike the Play services class, this stub has no equals, hashCode, getCenter or including, so
 * two bounds with the same corners are not equal here.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && inLongitudes(southwest.longitude, northeast.longitude, point.longitude);
    }

    private static boolean inLongitudes(double west, double east, double lng) {
        return west <= east ? (west <= lng && lng <= east) : (lng >= west || lng <= east);
    }

    /** Grows to hold every included point, taking the shorter way round in longitude. */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder() {
        }

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else if (!inLongitudes(west, east, lng)) {
                if (degreesEast(lng, west) < degreesEast(east, lng)) {
                    west = lng;
                } else {
                    east = lng;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }

        private static double degreesEast(double from, double to) {
            return ((to - from) % 360.0 + 360.0) % 360.0;
        }
    }
}
