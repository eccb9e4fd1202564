/*
 * Keeps the last visible map bounds in static state, once as given and once enlarged on every side
 * by a zoom-dependent fraction of their span. Both getters return null until the first update.
 */
package com.galbezo.plugin.util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class ClusterViewportBounds {
  private static LatLngBounds BOUNDS;
  private static LatLngBounds BOUNDS_WITHOUT_PADDING;

  public static void updateClusterViewportBounds(LatLngBounds bounds, double zoom, double refZoom) {
    BOUNDS_WITHOUT_PADDING = bounds;

    LatLng ne = bounds.northeast;
    LatLng sw = bounds.southwest;
    // Each side grows by span times ratio, e.g. a 1° latitude span at ratio 0.5 adds 0.5° to the
    // north and to the south.
    double latBoundsChange = (ne.latitude - sw.latitude) * getViewportPaddingRatio(zoom, refZoom);
    double lngBoundsChange = (ne.longitude - sw.longitude) * getViewportPaddingRatio(zoom, refZoom);

    LatLng paddingNE = new LatLng(ne.latitude + latBoundsChange, ne.longitude + lngBoundsChange);
    LatLng paddingSW = new LatLng(sw.latitude - latBoundsChange, sw.longitude - lngBoundsChange);

    BOUNDS = new LatLngBounds(paddingSW, paddingNE);
  }

  public static LatLngBounds getBounds() {
    return BOUNDS;
  }

  public static LatLngBounds getBoundsWithoutPadding() {
    return BOUNDS_WITHOUT_PADDING;
  }

  /**
   * Fixed padding ratio up to zoom 7.5, above that it grows with the difference to refZoom.
   */
  private static double getViewportPaddingRatio(double currentZoom, double refZoom) {
    if (currentZoom <= 7.5) {
      return 0.5;
    }
    double diff = currentZoom - refZoom;
    // Equal zooms give 1, and the ratio doubles every 5 zoom levels, e.g. zoom 12 with refZoom 7
    // gives 2.
    return Math.pow(2, diff * 0.2);
  }

}
