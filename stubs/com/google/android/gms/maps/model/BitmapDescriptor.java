// Stand-in for Google Play services' BitmapDescriptor: a marker icon; here only the hue of a
// default marker (0 red ... 120 green ... < 360), which the stand-in MapView uses as the dot colour.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }

    public float getHue() {
        return mHue;
    }
}
