/*
 * Keeps the full set of charge-point markers by id and decides which of them the cluster manager
 * shows. Markers are loaded from a JSON file or merged from updates into the id map. A filter list
 * picks ids that exist in that map, and the current viewport then narrows those to the visible
 * ids. Each refresh replaces all cluster items with the markers for an id list and posts a
 * re-cluster to the UI thread. The visible id list is kept so later updates redraw the same
 * selection.
 */
package com.galbezo.plugin.managers.markers;

import com.google.maps.android.clustering.ClusterManager;
import com.galbezo.plugin.NMContext;
import com.galbezo.plugin.models.NMAsyncCallbackInterface;
import com.galbezo.plugin.models.NMConnector;
import com.galbezo.plugin.models.NMMarker;
import com.galbezo.plugin.models.NMModels;
import com.galbezo.plugin.util.ClusterViewportBounds;
import com.galbezo.plugin.util.JSONUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ChargePointMarkerManager extends AbstractMarkerManager {
    private ClusterManager<NMMarker> clusterManager;
    /**
     * Ids that passed the last filter and were present in the id map when it was applied.
     */
    private ConcurrentLinkedQueue<String> filteredMarkerIds;
    private HashMap<String, NMMarker> allMarkersById;
    /**
     * Ids last handed to the cluster manager, either from the viewport check or given directly to
     * showMarkers.
     */
    private Collection<String> visibleMarkerIds;

    public ChargePointMarkerManager(final NMContext context, ClusterManager<NMMarker> clusterManager) {
        super(context);
        this.clusterManager = clusterManager;
        allMarkersById = new HashMap<>();
        visibleMarkerIds = new ArrayList<>();
        filteredMarkerIds = new ConcurrentLinkedQueue<>();
    }

    public void initMarker(String filePath, NMAsyncCallbackInterface callback) {
        FileInputStream inputStream = null;
        try {
            synchronized (this) {
                inputStream = new FileInputStream(new File(filePath));
                // The file is read as UTF-8; entries whose ids are already in the map replace the
                // old markers, others are added.
                Map<String, NMMarker> markerList = JSONUtil.readMarkerArrayFromStream(new InputStreamReader(inputStream, "UTF-8"));
                allMarkersById.putAll(markerList);
                callback.onOperationSuccess();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            // A read or parse failure happens before putAll, so the id map is left unchanged and
            // failure is reported.
            callback.onOperationFailed();
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    callback.onOperationFailed();
                }
            }
        }
    }

    public void updateMarkers(Map<String, NMMarker> markers, NMAsyncCallbackInterface callback) {
        for (String id : markers.keySet()) {
            synchronized (this) {
                NMMarker newMarker = markers.get(id);
                allMarkersById.put(id, newMarker);
            }
        }
        // Redraws the previous visible selection, so new ids appear only once a later viewport or
        // filter refresh includes them, while visible markers show their new data.
        refreshClustering(visibleMarkerIds);
        callback.onOperationSuccess();
    }

    public void showFilteredMarkers(List<String> filteredIds, NMAsyncCallbackInterface callback) {
        // Ids not yet in the id map are dropped here, so a filter applied before markers are
        // loaded shows nothing.
        filteredMarkerIds.clear();
        for (String id : filteredIds) {
            if (allMarkersById.containsKey(id)) {
                filteredMarkerIds.add(id);
            }
        }
        showMarkersInViewBounds();
        callback.onOperationSuccess();
    }

    public void showMarkersInViewBounds() {
        visibleMarkerIds = getIdsOfMarkersInViewBounds();
        refreshClustering(visibleMarkerIds);
    }

    public void showMarkers(List<String> filteredIds) {
        // Bypasses both the filter and the viewport check; ids missing from the map are skipped
        // when the markers are looked up.
        visibleMarkerIds = filteredIds;
        refreshClustering(visibleMarkerIds);
    }

    private Collection<String> getIdsOfMarkersInViewBounds() {
        List<String> visibleMarkerIds = new ArrayList<>();
        for (String id : filteredMarkerIds) {
            NMMarker marker = allMarkersById.get(id);
            if (marker != null) {
                // With no viewport bounds known yet, or a marker without a position, the filtered
                // marker is treated as outside the view.
                if (ClusterViewportBounds.getBounds() != null
                        && marker.pos != null
                        && ClusterViewportBounds.getBounds().contains(marker.pos)) {
                    visibleMarkerIds.add(marker.id);
                } else {
                    //  Marker not in viewport, so its connectors and status are set to unavailable
                    for (NMConnector connector: marker.connectors) {
                        connector.status = NMModels.Status.UNAVAILABLE;
                    }
                    // The aggregated status is only overwritten when already set; a null stays
                    // null.
                    if (marker.aggregatedStatus != null) {
                        marker.aggregatedStatus = NMModels.Status.UNAVAILABLE;
                    }
                }
            }
        }
        return visibleMarkerIds;
    }

    /**
     * Looks up the markers for the ids, swaps them into the cluster manager wholesale rather than
     * diffing, and schedules clustering.
     */
    private void refreshClustering(Collection<String> markerIDs) {
        List<NMMarker> markers = getMarkersById(markerIDs);
        clusterManager.clearItems();
        clusterManager.addItems(markers);

        repaintMarkers();
    }

    public void removeMarkers(List<String> ids) {
        Set<String> markerIds = new HashSet<>(ids);
        // Removing through keySet deletes the matching entries from the map itself.
        allMarkersById.keySet().removeAll(markerIds);
        filteredMarkerIds.removeAll(markerIds);

        showMarkersInViewBounds();
    }

    public void clearMap() {
        // Filtered ids are kept, but lookups in the emptied map skip them; no re-cluster is
        // scheduled here.
        allMarkersById.clear();
        clusterManager.clearItems();
    }

    public void clearItems() {
        clusterManager.clearItems();
        repaintMarkers();
    }

    private void repaintMarkers() {
        // Item changes happen on the caller's thread, while cluster(), which redraws map markers,
        // is posted to the UI thread.
        this.context.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clusterManager.cluster();
            }
        });
    }

    private List<NMMarker> getMarkersById(Collection<String> markerIDs) {
        List<NMMarker> markers = new ArrayList<>();
        for(String id : markerIDs) {
            NMMarker marker = getAllMarkers().get(id);
            if(marker != null) {
                markers.add(marker);
            }
        }
        return markers;
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers affect what later
     * refreshes show.
     */
    public HashMap<String, NMMarker> getAllMarkers() {
        return allMarkersById;
    }
}
