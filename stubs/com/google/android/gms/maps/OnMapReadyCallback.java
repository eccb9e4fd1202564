// Stand-in for Play services' OnMapReadyCallback: told when MapView.getMapAsync has a map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
