package tw.galtalio.bike.blescan.gpxparser.modal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The metadata of a GPX document: links and a time. */
public class Metadata {
    private final List<Link> links = new ArrayList<Link>();
    private Date time;

    public List<Link> getLinks() {
        return links;
    }

    public void addLink(Link link) {
        links.add(link);
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
