// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps): told when a
// stand-in map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
