// Stands in for Google Maps' Marker for the JVM run: a marker the GoogleMap stand-in recorded,
// with its position.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
