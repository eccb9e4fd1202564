/*
 * Data holder for cluster icon settings: a counting flag, a variant and the colour items.
 */
package com.galbezo.plugin.models;

public class NMClusterIconStrategyConfig {
    public boolean countOnlyFreeConnectorsInCluster;
    public NMModels.ClusterIconStrategyVariant variant;

    public NMClusterIconStrategyItem[] items;
}
