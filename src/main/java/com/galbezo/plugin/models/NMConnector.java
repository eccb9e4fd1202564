/*
 * One connector of a charge point, with its display label and status.
 */
package com.galbezo.plugin.models;

public class NMConnector {
    public String label;
    public NMModels.Status status;
}
