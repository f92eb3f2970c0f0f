/*
 * Draws a finished workout's route on a Google map. The coordinates come from the static list
 * HisWorkoutActivity.points, which must be filled before this activity starts. onCreate asks for
 * the map asynchronously. When the map is ready, onMapReady centres it on the first point and
 * draws the track.
 */
package tw.galtalio.bike.blescan.history;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import tw.galtalio.bike.blescan.R;

public class HisMapsActivity extends FragmentActivity implements
		OnMapReadyCallback {

	private GoogleMap mMap;
	Polyline line;
	/**
	 * Zoom level used for the first camera move onto the start point.
	 */
	float MAP_ZOOM = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_his_maps);
		// Obtain the SupportMapFragment and get notified when the map is ready
		// to be used.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		
		// If neither fine nor coarse location is granted it returns here, so the map stays empty
		// and no route is drawn.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat
						.checkSelfPermission(this,
								Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			
			return;
		}
		
		mMap.setMyLocationEnabled(false);

		// This guard is required because redrawLine reads element 0 and would throw on an empty
		// list.
		if (HisWorkoutActivity.points.size() > 0) {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(HisWorkoutActivity.points.get(0),MAP_ZOOM));
			redrawLine();
			
			
	    }

	}

	private void redrawLine() {
		// Clearing first removes any earlier polyline and markers, so a redraw does not stack
		// copies.
		mMap.clear();
		// Geodesic segments follow the earth's curvature between consecutive points.
		PolylineOptions options = new PolylineOptions().width(10).color(Color.RED).geodesic(true);
		for (int i = 0; i < HisWorkoutActivity.points.size(); i++) {
			LatLng point = HisWorkoutActivity.points.get(i);
			options.add(point);
		}
		line = mMap.addPolyline(options);

		LatLng latlog = HisWorkoutActivity.points.get(0);
		// Start marker at hue 0, the red default pin.
		mMap.addMarker(new MarkerOptions().position(latlog).icon(BitmapDescriptorFactory.defaultMarker(0)));

		// The green end marker (hue 120) is added only for tracks of more than five points; for
		// example, a three-point track shows just the start marker.
		if(HisWorkoutActivity.points.size() > 5) {

			latlog = HisWorkoutActivity.points.get(HisWorkoutActivity.points.size() - 1);
			mMap.addMarker(new MarkerOptions().position(latlog).icon(BitmapDescriptorFactory.defaultMarker(120)));
		}
	}
}
