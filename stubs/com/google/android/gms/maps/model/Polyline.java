// Stand-in for Google Play services' Polyline: a line the stand-in GoogleMap holds after
// addPolyline; it keeps a copy of the options' points, width, colour and geodesic flag.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;
    private final boolean mGeodesic;

    public Polyline(PolylineOptions options) {
        mPoints = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        mWidth = options.getWidth();
        mColor = options.getColor();
        mGeodesic = options.isGeodesic();
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }

    public boolean isGeodesic() {
        return mGeodesic;
    }
}
