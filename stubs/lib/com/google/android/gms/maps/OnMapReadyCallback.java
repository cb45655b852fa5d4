// Stands in for Google Maps' OnMapReadyCallback for the JVM run: called by the MapFragment
// stand-in's getMapAsync with its GoogleMap stand-in.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
