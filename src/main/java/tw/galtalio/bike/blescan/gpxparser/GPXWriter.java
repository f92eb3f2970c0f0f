/*
 * Builds a DOM tree in the GPX 1.1 namespace from a GPX object and writes it to the given stream
 * as indented UTF-8 XML. writeGPX sets the root's version and creator, then writes the metadata
 * links and time, then each track's name, type and segments. addWaypoint writes each point as a
 * trkpt, and createElement and addText give every element the same namespace. Optional values left
 * null are skipped, while a point's latitude and longitude are always written.
 */
package tw.galtalio.bike.blescan.gpxparser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import tw.galtalio.bike.blescan.gpxparser.modal.GPX;
import tw.galtalio.bike.blescan.gpxparser.modal.Link;
import tw.galtalio.bike.blescan.gpxparser.modal.Metadata;
import tw.galtalio.bike.blescan.gpxparser.modal.Track;
import tw.galtalio.bike.blescan.gpxparser.modal.TrackSegment;
import tw.galtalio.bike.blescan.gpxparser.modal.Waypoint;

/**
 * Writes a GPX object as GPX 1.1 XML. Only values that were set are written.
 */
public class GPXWriter {

    private static final String GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1";

    public void writeGPX(GPX gpx, OutputStream out) throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // The namespace-aware builder goes with createElementNS, so each element carries the GPX
        // namespace.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();

        Element gpxNode = doc.createElementNS(GPX_NAMESPACE, "gpx");
        if (gpx.getVersion() != null) {
            gpxNode.setAttribute("version", gpx.getVersion());
        }
        if (gpx.getCreator() != null) {
            gpxNode.setAttribute("creator", gpx.getCreator());
        }
        // The root goes in before any children are built; a Document takes only one element child.
        doc.appendChild(gpxNode);

        Metadata metadata = gpx.getMetadata();
        if (metadata != null) {
            Element metadataNode = createElement(doc, gpxNode, "metadata");
            // Links are written before time, in the child order the GPX schema gives for metadata.
            for (Link link : metadata.getLinks()) {
                Element linkNode = createElement(doc, metadataNode, "link");
                if (link.getHref() != null) {
                    linkNode.setAttribute("href", link.getHref());
                }
            }
            if (metadata.getTime() != null) {
                addText(doc, metadataNode, "time", formatTime(metadata.getTime()));
            }
        }

        for (Track track : gpx.getTracks()) {
            Element trkNode = createElement(doc, gpxNode, "trk");
            if (track.getName() != null) {
                addText(doc, trkNode, "name", track.getName());
            }
            // The order name, type, trkseg follows the GPX schema's order for trk children.
            if (track.getType() != null) {
                addText(doc, trkNode, "type", track.getType());
            }
            for (TrackSegment segment : track.getTrackSegments()) {
                Element segNode = createElement(doc, trkNode, "trkseg");
                for (Waypoint point : segment.getWaypoints()) {
                    addWaypoint(doc, segNode, point);
                }
            }
        }

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The stream is written to but not closed here; the caller keeps ownership of it.
        transformer.transform(new DOMSource(doc), new StreamResult(out));
    }

    private void addWaypoint(Document doc, Element parent, Waypoint point) {
        Element ptNode = createElement(doc, parent, "trkpt");
        // Double.toString does not depend on the locale, so the decimal separator is always a dot,
        // as XML needs.
        ptNode.setAttribute("lat", Double.toString(point.getLatitude()));
        ptNode.setAttribute("lon", Double.toString(point.getLongitude()));
        if (point.getElevation() != null) {
            addText(doc, ptNode, "ele", point.getElevation().toString());
        }
        if (point.getTime() != null) {
            addText(doc, ptNode, "time", formatTime(point.getTime()));
        }
        // Each entry becomes a child element named by its key, for example key hr with value 140
        // gives an hr element holding 140. A key that is not a valid XML name makes
        // createElementNS throw a DOMException.
        if (!point.getExtensionData().isEmpty()) {
            Element extNode = createElement(doc, ptNode, "extensions");
            for (Map.Entry<String, String> entry : point.getExtensionData().entrySet()) {
                addText(doc, extNode, entry.getKey(), entry.getValue());
            }
        }
    }

    private Element createElement(Document doc, Element parent, String name) {
        Element node = doc.createElementNS(GPX_NAMESPACE, name);
        parent.appendChild(node);
        return node;
    }

    private void addText(Document doc, Element parent, String name, String text) {
        Element node = createElement(doc, parent, name);
        // A null text becomes an empty element instead of failing.
        node.setTextContent(text == null ? "" : text);
    }

    /** ISO 8601 in UTC, e.g. 2020-05-01T08:30:00Z. */
    private String formatTime(Date time) {
        // Locale.US keeps the digits ASCII. The literal Z is correct only because the time zone is
        // set to UTC on the next line. A new formatter is made on each call because
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }
}
