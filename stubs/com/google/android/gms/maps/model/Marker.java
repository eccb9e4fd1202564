// Stand-in for Play services' Marker: a marker on the stand-in GoogleMap. It keeps its state and
// logs each visible change (added, moved, hidden, shown, removed) under the tag "GoogleMap".
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import com.google.android.gms.maps.Projection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

public final class Marker {
    private static final int DEFAULT_ICON_SIZE = 48;

    private final String id;
    private final List<Marker> map;
    private final float zIndex;
    private final float anchorU;
    private final float anchorV;
    private final int width;
    private final int height;
    private LatLng position;
    private boolean visible;

    /** Stand-in only: GoogleMap.addMarker builds the marker, which joins the map's list. */
    public Marker(String id, MarkerOptions options, List<Marker> map) {
        this.id = id;
        this.map = map;
        zIndex = options.zIndex;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        position = options.position;
        visible = options.visible;
        Bitmap icon = options.icon == null ? null : options.icon.bitmap;
        width = icon == null ? DEFAULT_ICON_SIZE : icon.getWidth();
        height = icon == null ? DEFAULT_ICON_SIZE : icon.getHeight();
        String colour = icon == null ? "none" : String.format("#%08X", mainColour(icon));
        map.add(this);
        log("added " + at(position) + " z " + zIndex + " " + (visible ? "visible" : "hidden") + " "
                + width + "x" + height + " " + colour);
    }

    /** The opaque colour that covers most of the icon: its fill, even where a label covers the centre. */
    private static int mainColour(Bitmap icon) {
        Map<Integer, Integer> counts = new HashMap<>();
        int main = 0;
        for (int x = 0; x < icon.getWidth(); x++) {
            for (int y = 0; y < icon.getHeight(); y++) {
                int pixel = icon.getPixel(x, y);
                if (Color.alpha(pixel) == 255 && counts.merge(pixel, 1, Integer::sum) > counts.getOrDefault(main, 0)) {
                    main = pixel;
                }
            }
        }
        return main;
    }

    /** Stand-in only: the topmost visible marker whose icon holds screen point (x, y), or null. */
    public static Marker topmostAt(List<Marker> markers, Projection projection, float x, float y) {
        Marker top = null;
        for (Marker m : markers) {
            if (!m.visible || m.position == null || (top != null && m.zIndex < top.zIndex)) {
                continue;
            }
            Point p = projection.toScreenLocation(m.position);
            float left = p.x - m.anchorU * m.width;
            float upper = p.y - m.anchorV * m.height;
            if (x >= left && x < left + m.width && y >= upper && y < upper + m.height) {
                top = m;
            }
        }
        return top;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        String before = at(position);
        position = latlng;
        if (!at(latlng).equals(before)) {
            logIfShown("moved " + at(latlng));
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            logIfShown(visible ? "shown" : "hidden");
        }
    }

    public void remove() {
        if (map.remove(this)) {
            log("removed");
        }
    }

    /** A marker removed from the map keeps its state but shows no more changes. */
    private void logIfShown(String change) {
        if (map.contains(this)) {
            log(change);
        }
    }

    private void log(String change) {
        Log.i("GoogleMap", "marker " + id + " " + change);
    }

    private static String at(LatLng p) {
        return p == null ? "none" : String.format(Locale.US, "%.6f,%.6f", p.latitude, p.longitude);
    }
}
