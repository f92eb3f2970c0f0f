/*
 * Models one GPX track: name and type strings plus its segments, which are appended in call order
 * to a list that getTrackSegments hands out directly.
 */
package tw.galtalio.bike.blescan.gpxparser.modal;

import java.util.ArrayList;
import java.util.List;

/** A GPX track: name, type and segments. */
public class Track {
    private String name;
    private String type;
    private final List<TrackSegment> trackSegments = new ArrayList<TrackSegment>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<TrackSegment> getTrackSegments() {
        return trackSegments;
    }

    /**
     * There is no null or duplicate check, so the same segment can be added twice.
     */
    public void addTrackSegment(TrackSegment trackSegment) {
        trackSegments.add(trackSegment);
    }
}
