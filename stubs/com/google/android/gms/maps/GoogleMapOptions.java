// Stand-in for Play services' GoogleMapOptions: the settings a MapView builds its map with.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    Float minZoom;
    Float maxZoom;
    int mapType = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * The stub map never reads the tilt, rotate and compass flags, while Play services applies
     * them.
     */
    boolean tiltGestures = true;
    boolean rotateGestures = true;
    boolean compass = true;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions minZoomPreference(float minZoomPreference) {
        minZoom = minZoomPreference;
        return this;
    }

    public GoogleMapOptions maxZoomPreference(float maxZoomPreference) {
        maxZoom = maxZoomPreference;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compass = enabled;
        return this;
    }

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }
}
