/*
 * Places one search-result pin on the map at a time. Moving it calls unlockLocation, removes any
 * previous pin and adds a new one with a fixed icon above other markers, all on the UI thread.
 * Removal can also be called directly with a callback. That callback is told of success once the
 * pin is gone, even when there was none.
 */
package com.galbezo.plugin.managers.markers;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galbezo.plugin.NMContext;
import com.galbezo.plugin.models.NMAsyncCallback;
import com.galbezo.plugin.services.LocationService;

public class SearchMarkerManager extends AbstractMarkerManager {
    private LocationService locationService;
    private Marker searchMarker;
    public static final String SEARCH_RESULT_ICON = "www/assets/images/pins/searchresult.svg";

    public SearchMarkerManager(NMContext context, LocationService locationService) {
        super(context);
        this.locationService = locationService;
    }

    public void updateSearchMarkerPosition(LatLng position) {
        this.context.getActivity().runOnUiThread(new UpdateSearchMarkerRunnable(position));
    }

    public void removeSearchMarker(NMAsyncCallback callback) {
        this.context.getActivity().runOnUiThread(new RemoveSearchMarkerRunnable(callback));
    }

    /**
     * Unlike the update and removal calls, hiding and showing are not posted and run on the
     * caller's thread; both do nothing until a pin exists.
     */
    public void hideSearchMarker() {
        if (searchMarker != null) {
            searchMarker.setVisible(false);
        }
    }

    public void showSearchMarker() {
        if (searchMarker != null) {
            searchMarker.setVisible(true);
        }
    }

    private class UpdateSearchMarkerRunnable implements Runnable {
        private LatLng position;
        UpdateSearchMarkerRunnable(LatLng position) {
            this.position = position;
        }

        @Override
        public void run() {
            locationService.unlockLocation();
            clearOldMarker();
            setMarkerOnNewPosition();
        }

        private void clearOldMarker() {
            // This already runs on the UI thread, where runOnUiThread executes the removal at
            // once, so the old pin is gone before the new one is added; the null callback means no
            // success is reported.
            removeSearchMarker(null);
        }

        private void setMarkerOnNewPosition() {
            MarkerOptions options = new MarkerOptions()
                    .zIndex(SEARCH_MARKER_Z_INDEX)
                    .icon(context.getIconFactory().getBitmapDescriptorForPath(SEARCH_RESULT_ICON))
                    .position(this.position);

            // Kept so the next update or removal can take this pin off the map.
            searchMarker = map.addMarker(options);
        }
    }

    private class RemoveSearchMarkerRunnable implements Runnable {
        private NMAsyncCallback asyncCallback;

        RemoveSearchMarkerRunnable(NMAsyncCallback asyncCallback) {
            this.asyncCallback = asyncCallback;
        }

        @Override
        public void run() {
            removeMarker();
            respondWithSuccessOnCallback();
        }

        private void removeMarker() {
            if (searchMarker != null) {
                searchMarker.remove();
                // Clearing the reference turns later removals and the hide and show calls into
                // no-ops until a new pin is added.
                searchMarker = null;
            }
        }

        private void respondWithSuccessOnCallback() {
            // Success is reported whether or not a pin was removed; a null callback is skipped.
            if (asyncCallback != null) {
               asyncCallback.onOperationSuccess();
            }
        }
    }
}
