// Stand-in for Google Play services' CameraUpdate: a camera move for GoogleMap.moveCamera; here
// always a target and a zoom level (the only kind this app makes).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
