/*
 * Holds a parsed GPX document in memory: version and creator strings, one metadata object, and the
 * tracks in the order addTrack received them.
 */
package tw.galtalio.bike.blescan.gpxparser.modal;

import java.util.ArrayList;
import java.util.List;

/** A GPX document: version, creator, metadata and tracks. */
public class GPX {
    private String version;
    private String creator;
    private Metadata metadata;
    private final List<Track> tracks = new ArrayList<Track>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Returns the live list rather than a copy, so changes the caller makes to it show up in this
     * document.
     */
    public List<Track> getTracks() {
        return tracks;
    }

    public void addTrack(Track track) {
        tracks.add(track);
    }
}
