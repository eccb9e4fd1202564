/*
 * Shared base for marker managers, giving each the plugin context and its map; the z-index
 * constants place position markers below search markers.
 */
package com.galbezo.plugin.managers.markers;

import com.google.android.gms.maps.GoogleMap;
import com.galbezo.plugin.NMContext;

abstract class AbstractMarkerManager {

    protected final NMContext context;
    protected final GoogleMap map;
    protected static final float POSITION_MARKER_Z_INDEX = -1f;
    protected static final float SEARCH_MARKER_Z_INDEX = 2f;

    AbstractMarkerManager(NMContext context) {
        this.map = context.getGoogleMap();
        this.context = context;
    }
}
