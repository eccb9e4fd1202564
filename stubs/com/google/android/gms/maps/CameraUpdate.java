// Stand-in for Play services' CameraUpdate: a camera change, worked out against the map's
// projection when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.Function;

public final class CameraUpdate {
    final Function<Projection, CameraPosition> move;

    CameraUpdate(Function<Projection, CameraPosition> move) {
        this.move = move;
    }
}
