package tw.galtalio.bike.blescan.gpxparser.modal;

import java.util.ArrayList;
import java.util.List;

/** A GPX track segment: its points in order. */
public class TrackSegment {
    private final List<Waypoint> waypoints = new ArrayList<Waypoint>();

    public List<Waypoint> getWaypoints() {
        return waypoints;
    }

    public void addWaypoint(Waypoint waypoint) {
        waypoints.add(waypoint);
    }
}
