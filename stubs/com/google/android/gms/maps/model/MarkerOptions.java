// Stand-in for Play services' MarkerOptions: the settings a marker is added with. The anchor
// defaults to the bottom centre of the icon (0.5, 1.0).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    /**
     * The title and snippet are stored, but no stub marker reads them, so no info window shows
     * them as in Play services.
     */
    String title;
    String snippet;
    BitmapDescriptor icon;
    float zIndex;
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    boolean visible = true;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latlng) {
        position = latlng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
