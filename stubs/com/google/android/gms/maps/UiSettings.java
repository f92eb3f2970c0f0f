// Stand-in for Google Play services' UiSettings: the map's on-screen control flags this app sets
// (only the my-location button); stored, not drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mMyLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButtonEnabled;
    }
}
