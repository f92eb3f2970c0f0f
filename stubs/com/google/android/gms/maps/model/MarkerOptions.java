// Stand-in for Google Play services' MarkerOptions: a builder for a map marker (position, icon)
// as this app marks a route's start and end.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    /** The icon given, or null for the default (red) marker. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
