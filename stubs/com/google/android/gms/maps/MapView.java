// Stand-in for Play services' MapView: a plain FrameLayout owning one stand-in GoogleMap. The map
// area is the view's size less its padding; touches go to the map as drags and taps.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = new GoogleMap(this, options != null ? options : new GoogleMapOptions());
    }

    /** Nothing to create: the map exists from the constructor on. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    /** Posts onMapReady to the main looper, never calling it inline. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        GoogleMap.post(() -> callback.onMapReady(map));
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        if (map != null) {
            map.paddingChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return map.onTouch(event);
    }
}
