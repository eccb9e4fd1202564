/*
 * Draws the user's current position as one map marker with the configured icon, centred on the
 * point and below other markers. Each position update runs on the UI thread and replaces the
 * marker with a new one, carrying over its visibility. Hiding and showing only act once a marker
 * exists, and showing also needs the location service to report a location.
 */
package com.galbezo.plugin.managers.markers;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galbezo.plugin.NMContext;
import com.galbezo.plugin.services.LocationService;

public class PositionMarkerManager extends AbstractMarkerManager {
    public PositionMarkerManager(NMContext context, LocationService locationService) {
        super(context);
        this.locationService = locationService;
    }

    public static final float ICON_ANCHOR_X = 0.5f;
    public static final float ICON_ANCHOR_Y = 0.5f;
    private final LocationService locationService;
    private Marker mCurrentPositionMarker = null;

    public void updateCurrentUserPosition(LatLng position) {
        // The whole replacement touches the map, so it is posted to the UI thread.
        this.context.getActivity().runOnUiThread(new UpdateUserPositionRunnable(position));
    }

    public void hideUserLocationIcon() {
        // The null check runs on the caller's thread; before the first update there is no marker
        // and the call does nothing.
        if (mCurrentPositionMarker != null) {
            this.context.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCurrentPositionMarker.setVisible(false);
                }
            });
        }
    }

    public void showUserLocationIcon() {
        // While no location is available, the icon stays hidden even when asked to show.
        if (mCurrentPositionMarker != null && locationService.isLocationAvailable()) {
            this.context.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCurrentPositionMarker.setVisible(true);
                }
            });
        }
    }

    private class UpdateUserPositionRunnable implements Runnable {
        LatLng position;

        public UpdateUserPositionRunnable(LatLng position) {
            this.position = position;
        }

        @Override
        public void run() {
            // The old marker's visibility is read before it is removed, so a hidden icon stays
            // hidden across updates. The first marker is visible by default.
            boolean visible = mCurrentPositionMarker == null || mCurrentPositionMarker.isVisible();
            if (mCurrentPositionMarker != null) {
               mCurrentPositionMarker.remove();
            }
            // Anchor 0.5, 0.5 puts the icon's centre on the position; z-index -1 keeps it beneath
            // markers at the default 0 and the search marker at 2.
            MarkerOptions options = new MarkerOptions()
                    .icon(context.getIconFactory().getBitmapDescriptorForPath(context.getConfigObject().iconUrl))
                    .zIndex(POSITION_MARKER_Z_INDEX)
                    .position(position)
                    .anchor(ICON_ANCHOR_X, ICON_ANCHOR_Y);
            options.visible(visible);
            mCurrentPositionMarker = map.addMarker(options);
        }
    }
}
