// Stand-in for Google Play services' BitmapDescriptorFactory: makes default marker icons of a
// given hue, as this app marks a route's start and end.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /** @param hue colour hue in degrees, 0 (red) to below 360 */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
