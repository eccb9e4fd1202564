/*
 * Holds one minLevel–maxLevel range and its colour string.
 */
package com.galbezo.plugin.models;

public class NMClusterIconStrategyItem {
    public int maxLevel;
    public String color;
    public int minLevel;
}
