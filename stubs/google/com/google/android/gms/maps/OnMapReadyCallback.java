// Stand-in for Google Maps' OnMapReadyCallback (Google Maps draws nothing without Play services).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
