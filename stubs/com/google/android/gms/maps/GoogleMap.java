// Stand-in for Google Play services' GoogleMap, as this app's map screens use it: it keeps the
// camera (target and zoom), the map type, the my-location flag, the UI settings, the polylines and
// markers added, and the listeners set. A MapView shows its polylines and markers; tests can read
// them back with getPolylines(), getMarkers() and getCameraPosition().
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Called after each camera change made by moveCamera. */
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    /** Called with the camera target when the map view is clicked. */
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private OnCameraMoveListener mOnCameraMoveListener;
    private OnMapClickListener mOnMapClickListener;

    /** @param view the view that shows this map; redrawn after each change */
    GoogleMap(View view) {
        mView = view;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** Moves the camera at once; a change of target or zoom is reported to the camera-move listener. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = new CameraPosition(update.target, update.zoom);
        if (next.equals(mCamera)) return;
        mCamera = next;
        mView.invalidate();
        if (mOnCameraMoveListener != null) mOnCameraMoveListener.onCameraMove();
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options);
        mPolylines.add(line);
        mView.invalidate();
        return line;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    /** Removes all polylines and markers. */
    public void clear() {
        mPolylines.clear();
        mMarkers.clear();
        mView.invalidate();
    }

    /** The polylines currently on the map, in the order added. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(mPolylines);
    }

    /** The markers currently on the map, in the order added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mOnCameraMoveListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    /** A click on the map view: passes the camera target to the click listener. */
    void onViewClicked() {
        if (mOnMapClickListener != null) mOnMapClickListener.onMapClick(mCamera.target);
    }
}
