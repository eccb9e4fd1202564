// Stand-in for Play services' ConnectionResult: the reason a connection failed. The stand-in
// client never fails, so none is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
