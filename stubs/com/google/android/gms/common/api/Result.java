// Stand-in for Play services' Result: the outcome of a call, delivered through a PendingResult.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
