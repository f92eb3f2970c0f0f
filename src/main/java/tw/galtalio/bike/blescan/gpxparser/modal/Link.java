package tw.galtalio.bike.blescan.gpxparser.modal;

/** A link (its href) in GPX metadata. */
public class Link {
    private final String href;

    public Link(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }
}
