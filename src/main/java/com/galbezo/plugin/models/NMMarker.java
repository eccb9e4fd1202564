/*
 * A charge-point marker that the Maps clustering library can use through ClusterItem. Its position
 * drives clustering and camera moves, while its title and snippet are always empty strings.
 */
package com.galbezo.plugin.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class NMMarker implements ClusterItem {

    public String id;
    public LatLng pos;
    public NMModels.Status aggregatedStatus;
    public ChargePointCategory category;
    public NMConnector[] connectors;
    public boolean isFavorite = false;

    @Override
    public LatLng getPosition() {
        return pos;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getSnippet() {
        return "";
    }
}
