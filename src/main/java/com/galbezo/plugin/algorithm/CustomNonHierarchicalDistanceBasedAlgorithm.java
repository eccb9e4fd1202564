/*
 * Clusters exactly as the parent does and passes each resulting set to every registered listener
 * before returning it, so listeners see the result of every getClusters call, whoever makes it.
 */
package com.galbezo.plugin.algorithm;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Clusters as its parent does and hands every result to its listeners.
 */
public class CustomNonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> extends NonHierarchicalDistanceBasedAlgorithm<T> {

    /**
     * A copy-on-write list, so a listener can be added while getClusters iterates on another
     * thread; each add copies the array.
     */
    private final List<ClusteringResultListener<T>> clusteringResultListeners = new CopyOnWriteArrayList<>();

    public void addClusteringResultListener(ClusteringResultListener<T> listener) {
        clusteringResultListeners.add(listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<? extends Cluster<T>> getClusters(double zoom) {
        // The cast fits the parent's wildcard result to the listeners' type. Listeners get the
        // same set object that is returned, not a copy.
        Set<Cluster<T>> clusters = (Set<Cluster<T>>) super.getClusters(zoom);
        for (ClusteringResultListener<T> listener : clusteringResultListeners) {
            listener.onClusteringResult(clusters);
        }
        return clusters;
    }

    public interface ClusteringResultListener<T extends ClusterItem> {
        void onClusteringResult(Set<Cluster<T>> clusters);
    }
}
