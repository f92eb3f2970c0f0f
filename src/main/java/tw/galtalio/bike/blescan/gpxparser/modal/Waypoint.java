/*
 * Holds one GPX point: latitude and longitude fixed at construction, an optional elevation and
 * time, and extension values stored by string key.
 */
package tw.galtalio.bike.blescan.gpxparser.modal;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** A GPX point: position, optional elevation and time, and extension values in insertion order. */
public class Waypoint {
    private final double latitude;
    private final double longitude;
    /**
     * Boxed so that null can mean no elevation; setElevation takes a primitive, so once a value is
     * set it cannot go back to null.
     */
    private Double elevation;
    private Date time;
    private final Map<String, String> extensionData = new LinkedHashMap<String, String>();

    public Waypoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** null when not set. */
    public Double getElevation() {
        return elevation;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Map<String, String> getExtensionData() {
        return extensionData;
    }

    /**
     * A repeated key replaces the old value but keeps the key's first position in the
     * LinkedHashMap iteration order.
     */
    public void addExtensionData(String key, String value) {
        extensionData.put(key, value);
    }
}
