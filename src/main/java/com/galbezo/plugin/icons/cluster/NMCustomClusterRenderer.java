/*
 * Renders NMMarker clusters for maps-utils. Single items get their pin from the shared
 * IconFactory. Groups, and single items when drawSingleClusters is on, get a round icon showing a
 * count and coloured by the first strategy item whose level range holds the cluster's level. The
 * count is markers or free connectors, as the config says, and the level is that count or a
 * percentage of it. Without a strategy, without items, or without a matching item, the default
 * maps-utils cluster icon is drawn.
 */
package com.galbezo.plugin.icons.cluster;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.R;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.galbezo.plugin.NMContext;
import com.galbezo.plugin.models.NMClusterIconStrategyConfig;
import com.galbezo.plugin.models.NMClusterIconStrategyItem;
import com.galbezo.plugin.models.NMConnector;
import com.galbezo.plugin.models.NMMarker;
import com.galbezo.plugin.models.NMModels;
import com.galbezo.plugin.util.IconFactory;

/**
 * Draws single markers with their charge point pin and clusters in the colour that the cluster
 * icon strategy gives their level. The strategy is read at each render, since it may be set after
 * the map.
 */
public class NMCustomClusterRenderer extends DefaultClusterRenderer<NMMarker> {

    /**
     * Supplies the map, icon factory, config and cluster strategy when each item or cluster is
     * rendered.
     */
    private final NMContext context;

    public NMCustomClusterRenderer(NMContext context, ClusterManager<NMMarker> clusterManager) {
        super(context.getContext(), context.getGoogleMap(), clusterManager);
        this.context = context;
    }

    @Override
    protected void onBeforeClusterItemRendered(NMMarker marker, MarkerOptions markerOptions) {
        IconFactory iconFactory = context.getIconFactory();
        markerOptions.icon(iconFactory.getBitmapDescriptorForPath(iconFactory.determineChargePointIcon(marker)));
    }

    /**
     * A single marker is drawn as a cluster only when drawSingleClusters is set.
     */
    @Override
    protected boolean shouldRenderAsCluster(Cluster<NMMarker> cluster) {
        // A cluster of size 0 is never drawn as one.
        return cluster.getSize() > 1 || (cluster.getSize() == 1 && context.getConfigObject().getDrawSingleClusters());
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<NMMarker> cluster, MarkerOptions markerOptions) {
        NMClusterIconStrategyConfig config = context.getClusterIconStrategyConfig();
        NMClusterIconStrategyItem item = null;
        int count = 0;
        if (config != null && config.items != null) {
            // This count is both the number printed on the icon and the input to the level.
            count = config.countOnlyFreeConnectorsInCluster ? countFreeConnectors(cluster) : cluster.getSize();
            // Example from the tests: two markers with one free connector of four, RELATIVE and
            // free connectors only, give level 1 * 100 / 4 = 25, which falls in an item from 0 to
            // 30.
            item = findItemForLevel(config.items, getLevel(cluster, config, count));
        }
        // Null when there is no strategy, no items, or no item covering the level.
        if (item == null) {
            super.onBeforeClusterRendered(cluster, markerOptions);
            return;
        }
        ShapeDrawable background = new ShapeDrawable(new OvalShape());
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot read.
        background.getPaint().setColor(Color.parseColor(item.color));
        IconGenerator iconGenerator = new IconGenerator(context.getContext());
        iconGenerator.setBackground(background);
        // Uses maps-utils' own cluster text style, so the count looks like the default icon's.
        iconGenerator.setTextAppearance(R.style.amu_ClusterIcon_TextAppearance);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(String.valueOf(count))));
    }

    /**
     * ABSOLUTE gives the count itself. RELATIVE gives the count in percent of all connectors, or
     * of all markers when connectors are not counted.
     */
    private int getLevel(Cluster<NMMarker> cluster, NMClusterIconStrategyConfig config, int count) {
        if (config.variant != NMModels.ClusterIconStrategyVariant.RELATIVE) {
            return count;
        }
        int total = config.countOnlyFreeConnectorsInCluster ? countConnectors(cluster) : cluster.getSize();
        // Integer division truncates: 1 of 3 gives 33. A total of 0 gives 0 rather than dividing
        // by zero. When markers are counted, count and total are both the cluster's size, so a
        // non-empty cluster is always at 100.
        return total == 0 ? 0 : count * 100 / total;
    }

    private NMClusterIconStrategyItem findItemForLevel(NMClusterIconStrategyItem[] items, int level) {
        for (NMClusterIconStrategyItem item : items) {
            // Both bounds are inclusive, the first match wins where ranges overlap, and a level in
            // a gap gives null.
            if (item.minLevel <= level && level <= item.maxLevel) {
                return item;
            }
        }
        return null;
    }

    private int countFreeConnectors(Cluster<NMMarker> cluster) {
        int free = 0;
        for (NMMarker marker : cluster.getItems()) {
            for (NMConnector connector : marker.connectors) {
                // Only AVAILABLE counts as free.
                if (connector.status == NMModels.Status.AVAILABLE) {
                    free++;
                }
            }
        }
        return free;
    }

    private int countConnectors(Cluster<NMMarker> cluster) {
        int connectors = 0;
        for (NMMarker marker : cluster.getItems()) {
            connectors += marker.connectors.length;
        }
        return connectors;
    }
}
