// Stands in for Google Maps' CameraUpdate for the JVM run: holds the camera position that the
// GoogleMap stand-in records on moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
