/*
 * Handles taps on clustered charge-point markers from the map utility's cluster manager. A cluster
 * tap first calls unlockLocation and records the cluster in the shared context. It then either
 * animates the camera to fit the cluster's items or reports their ids through the cluster
 * callback. It reports the ids when the items sit at one spot or the zoom limit is reached. A
 * single-item tap reports that item's id through the marker callback. Both callbacks are set after
 * construction and must be set before the matching tap arrives.
 */
package com.galbezo.plugin.listeners;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.galbezo.plugin.MapLayout;
import com.galbezo.plugin.NMContext;
import com.galbezo.plugin.models.NMMarker;
import com.galbezo.plugin.services.CameraService;
import com.galbezo.plugin.services.LocationService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ClusterClickListener
        implements ClusterManager.OnClusterItemClickListener<NMMarker>,
        ClusterManager.OnClusterClickListener<NMMarker> {
    private final static String TAG = MapLayout.class.getSimpleName();

    private MapLayout.NMOnMarkerItemClickCallback markerClickCallback;
    private MapLayout.NMOnClusterClickCallback clusterClickCallback;
    private LocationService locationService;
    private NMContext context;
    private CameraService cameraService;

    public ClusterClickListener(NMContext context, LocationService locationService, CameraService cameraService) {
        this.context = context;
        this.locationService = locationService;
        this.cameraService = cameraService;
    }

    public void setClusterClickCallback(MapLayout.NMOnClusterClickCallback callback) {
        this.clusterClickCallback = callback;
    }

    public void setMarkerItemClickCallback(MapLayout.NMOnMarkerItemClickCallback callback) {
        this.markerClickCallback = callback;
    }

    @Override
    public boolean onClusterClick(Cluster<NMMarker> cluster) {
        locationService.unlockLocation();
        context.setLastClickedCluster(cluster);

        if (shouldZoomFurther(cluster)) {
            zoomIntoCluster(cluster);
        }
        else {
            returnClusterItemsViaCallback(cluster);
        }
        // Returning true tells the cluster manager the tap is consumed, so its default handling
        // does not run.
        return true;
    }

    private void returnClusterItemsViaCallback(Cluster<NMMarker> cluster) {
        // Ids go in the cluster's item order, one per item.
        JSONArray filteredChargePointIds = new JSONArray();

        for (NMMarker marker : cluster.getItems()) {
            filteredChargePointIds.put(marker.id);
        }
        clusterClickCallback.onClusterClickCallback(filteredChargePointIds);
    }

    private void zoomIntoCluster(Cluster<NMMarker> cluster) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (NMMarker marker : cluster.getItems()) {
            builder.include(marker.getPosition());
        }

        final LatLngBounds clusterBounds = builder.build();
        float density = context.getIconFactory().getDisplayDensity().scaledDensity;
        // The rounded density times 50 gives the padding in pixels; a scaled density of 2.625
        // rounds to 3, giving 150.
        int padding = Math.round(density) * 50;

        // If building or animating the bounds update throws, the fallback keeps the current target
        // and zooms two levels closer instead.
        try {
            cameraService.animateCamera(CameraUpdateFactory.newLatLngBounds(clusterBounds, padding), CameraService.DURATION, null);
        }
        catch (Exception e) {
            CameraPosition pos = context.getGoogleMap().getCameraPosition();
            cameraService.animateCamera(pos.target, pos.zoom + 2, CameraService.DURATION);
        }
    }

    @Override
    public boolean onClusterItemClick(NMMarker item) {
        markerClickCallback.onClusterItemClickCallback(item.id);
        return true;
    }

    private boolean shouldZoomFurther(Cluster<NMMarker> cluster) {
        // The list is only used to take the first item as the reference position, so get(0) needs
        // a cluster with at least one item.
        List<NMMarker> clusterMarkers = new ArrayList<>(cluster.getItems());
        NMMarker first = clusterMarkers.get(0);
        // Tolerance in degrees, checked on each axis separately: a marker 0.0001 off in both
        // latitude and longitude counts as the same place, one 0.0002 off does not.
        double allowedDifference = 0.00015;

        if (allItemsOnSameLocation(clusterMarkers, first.getPosition(), allowedDifference)) {
            return false;
        }
        // Zooming continues only below the configured maximum zoom, and for a one-item cluster
        // only when single clusters are drawn; at a zoom equal to the maximum, the items are
        // returned instead.
        return context.getCurrentCameraZoom() < getMaxZoomFromConfig()
                && (cluster.getSize() > 1 || (getDrawSingleClustersFromConfig() && cluster.getSize() == 1));
    }

    private float getMaxZoomFromConfig() {
        return context.getConfigObject().maxZoom;
    }

    /**
     * Compares each marker with the reference position and stops at the first one outside the
     * tolerance; true means every marker is within it.
     */
    private boolean allItemsOnSameLocation(List<NMMarker> clusterMarkers, LatLng first, double allowedDifference) {
        boolean markersSame = true;
        for (NMMarker marker : clusterMarkers) {
            double latitudeDifference = Math.abs(marker.getPosition().latitude - first.latitude);
            double longitudeDifference = Math.abs(marker.getPosition().longitude - first.longitude);
            if (!itemOnSameLocation(latitudeDifference, longitudeDifference, allowedDifference)) {
                markersSame = false;
                break;
            }
        }
        return markersSame;
    }

    private boolean getDrawSingleClustersFromConfig() {
        return context.getConfigObject().getDrawSingleClusters();
    }

    private boolean itemOnSameLocation(double latitudeDifference, double longitudeDifference, double allowedDifference) {
        return latitudeDifference <= allowedDifference
                && longitudeDifference <= allowedDifference;
    }
}
