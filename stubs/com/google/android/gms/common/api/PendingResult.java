// Stand-in for Play services' PendingResult: the type the fused location calls return. The
// stand-in's calls finish at once and nothing reads the result, so it has no members.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
}
