/*
 * Plain holder pairing a map coordinate with a speed and an elevation value.
 */
package tw.galtalio.bike.blescan.ClassInfo;

import com.google.android.gms.maps.model.LatLng;

public class GPSInfo {
    public LatLng latLng;
    public double m_speed;
    public double m_elevation;

}
