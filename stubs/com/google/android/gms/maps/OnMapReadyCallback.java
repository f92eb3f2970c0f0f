// Stand-in for Google Play services' OnMapReadyCallback: how this app's map screens receive the
// map from MapView/SupportMapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
