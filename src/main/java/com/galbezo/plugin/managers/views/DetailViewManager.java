/*
 * Switches the map between an overview and a detail mode focused on selected charge-point markers.
 * showDetailsView saves the camera position, hides the search and location marker, passes the
 * selected ids to the marker manager and moves or animates the camera onto the first marker at
 * zoom 15. hideDetailsView shows the search and location marker again, animates back to the saved
 * position and clears it. The open flag and the saved position are state shared between the two
 * calls.
 */
package com.galbezo.plugin.managers.views;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.galbezo.plugin.MapLayout;
import com.galbezo.plugin.NMContext;
import com.galbezo.plugin.managers.markers.ChargePointMarkerManager;
import com.galbezo.plugin.models.NMCameraObject;
import com.galbezo.plugin.models.NMMarker;
import com.galbezo.plugin.services.CameraService;

import java.util.List;

public class DetailViewManager {

    private static final int DETAIL_ZOOM_LEVEL = 15;
    private static final int DURATION = 1000;
    private GoogleMap map;
    private CameraService cameraService;
    private boolean isDetailViewOpen;
    private CameraPosition cameraPositionBeforeMarkerClick = null;
    private final MapLayout mapLayout;
    private ChargePointMarkerManager chargePointMarkerManager;

    public DetailViewManager(NMContext nmContext, MapLayout mapLayout,
                             ChargePointMarkerManager chargePointMarkerManager,
                             CameraService cameraService) {
        this.mapLayout = mapLayout;
        this.chargePointMarkerManager = chargePointMarkerManager;
        map = nmContext.getGoogleMap();
        this.cameraService = cameraService;
    }


    public void showDetailsView(final List<String> selectedMarkerIds, boolean shouldAnimate) {
        // The first id picks the marker to focus on. An empty list makes get(0) throw before any
        // state changes.
        NMMarker marker = chargePointMarkerManager.getAllMarkers().get(selectedMarkerIds.get(0));

        this.setDetailViewOpen(true);
        // remember where the camera was so it can be restored when the details close
        if (cameraPositionBeforeMarkerClick == null) {
            cameraPositionBeforeMarkerClick = this.map.getCameraPosition();
        }
        mapLayout.hideSearchAndLocationMarker();
        chargePointMarkerManager.showMarkers(selectedMarkerIds);


        // Only the first marker is centred. Other selected ids are shown but are not fitted into
        // the view.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), DETAIL_ZOOM_LEVEL);
        if (shouldAnimate) {
            cameraService.animateCamera(cameraUpdate, DURATION, null);
        } else {
            cameraService.moveCamera(cameraUpdate, null);
        }
    }


    public void hideDetailsView() {
        this.setDetailViewOpen(false);

        mapLayout.showSearchAndLocationMarker();

        // The position is null when no show has happened since the last hide, so a second hide
        // leaves the camera where it is.
        if (cameraPositionBeforeMarkerClick != null) {
            NMCameraObject initialCameraPos = NMCameraObject.getNMCameraObjectFromCameraPosition(cameraPositionBeforeMarkerClick);
            cameraService.animateCamera(initialCameraPos, DURATION, null);
            // Clearing the position lets the next show capture a fresh one.
            this.cameraPositionBeforeMarkerClick = null;
        }
    }


    public boolean isDetailViewOpen() {
        return isDetailViewOpen;
    }

    public void setDetailViewOpen(boolean detailViewOpen) {
        this.isDetailViewOpen = detailViewOpen;
    }
}
