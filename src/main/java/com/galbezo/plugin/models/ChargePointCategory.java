/*
 * Lists the charge-point categories. Each one carries a fixed integer code, returned by
 * getNumericValue, which does not depend on declaration order.
 */
package com.galbezo.plugin.models;

public enum ChargePointCategory {
    EWE(0),
    EXT_W_CHARGE(1),
    EXT_WO_CHARGE(2),

    WALLBOX(3);

    private int numericValue;
    ChargePointCategory(int value) {
       this.numericValue = value;
    }

    public int getNumericValue() {
        return this.numericValue;
    }
}
