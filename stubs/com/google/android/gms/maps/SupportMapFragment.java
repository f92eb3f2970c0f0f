// Stand-in for Google Play services' SupportMapFragment: a support-library fragment, inflatable
// from a layout's <fragment> tag, whose view is a stand-in MapView. getMapAsync delivers that
// view's GoogleMap once the view exists, also when called before the view is created.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private MapView mMapView;
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(inflater.getContext());
        for (OnMapReadyCallback callback : mPending) {
            mMapView.getMapAsync(callback);
        }
        mPending.clear();
        return mMapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMapView != null) {
            mMapView.getMapAsync(callback);
        } else {
            mPending.add(callback);
        }
    }
}
