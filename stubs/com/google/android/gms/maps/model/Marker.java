// Stand-in for Google Play services' Marker: a marker the stand-in GoogleMap holds after
// addMarker, with the options' position and icon.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;
    private final BitmapDescriptor mIcon;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mIcon = options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker(0f);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
