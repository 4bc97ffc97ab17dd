/*
 * Reads GPX track and route points from a byte stream into a list of latitude, longitude pairs,
 * with null entries separating segments. read wires a namespace-aware SAX parser to a handler
 * whose depth-indexed path array records what each open element is. That lets startElement
 * recognise points only in their proper nesting, while endElement just pops. Input first passes
 * through GpxStream, which caps size and refuses NUL bytes and DTD or entity declarations before
 * the parser sees them. Any limit stops parsing with an exception, and an empty result is an error
 * too.
 */
package dev.estero.daywatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** Explicit bounded GPX 1.0/1.1 parser. No Java deserialization or DOM XML. */
final class TrailGpx extends DefaultHandler {
    private static final int MAX_BYTES = 32 * 1024 * 1024, MAX_POINTS = 100_000, MAX_DEPTH = 64;
    private static final Pattern DECIMAL = Pattern.compile(
            "[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)");
    private enum Node { GPX, TRACK, SEGMENT, ROUTE, OTHER }
    private final Node[] path = new Node[MAX_DEPTH];
    private final List<double[]> points = new ArrayList<>();
    private String namespace; private int candidates, depth; private boolean newSegment;

    private TrailGpx() {}

    static List<double[]> read(InputStream stream) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true); factory.setValidating(false);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        TrailGpx handler = new TrailGpx();
        reader.setContentHandler(handler); reader.setErrorHandler(handler);
        // Any external entity or DTD reference makes parsing fail instead of loading it.
        reader.setEntityResolver((id, system) -> {
            throw new SAXException("External resources are disabled"); });
        // Because a decoder is passed rather than a charset, malformed UTF-8 raises an error
        // instead of being replaced.
        PushbackReader source = new PushbackReader(new InputStreamReader(new GpxStream(stream),
                StandardCharsets.UTF_8.newDecoder()));
        // Skip a leading byte order mark
        int first = source.read();
        // An empty stream returns -1, so nothing is pushed back.
        if (first >= 0 && first != 0xfeff) source.unread(first);
        reader.parse(new InputSource(source));
        // This also covers files whose points all failed the coordinate checks, as well as a GPX
        // with no trk or rte points.
        if (handler.points.isEmpty()) throw new SAXException("No valid GPX track or route points");
        return handler.points;
    }

    @Override public void startElement(String uri, String local, String name, Attributes attrs)
            throws SAXException {
        // path holds one entry per open element, so nesting past 64 is refused before the array is
        // indexed.
        if (depth >= MAX_DEPTH) throw new SAXException("GPX nested too deeply");
        if (depth == 0) {
            // The root must be gpx, either with no namespace or with one of the two GPX
            // namespaces; that same namespace is then required of every recognised child.
            if (!"gpx".equals(local) || !("".equals(uri)
                    || "http://www.topografix.com/GPX/1/0".equals(uri)
                    || "http://www.topografix.com/GPX/1/1".equals(uri)))
                throw new SAXException("Expected GPX 1.0 or 1.1");
            namespace = uri; path[depth++] = Node.GPX; return;
        }
        Node parent = path[depth - 1], node = Node.OTHER;
        // Elements in any other namespace stay OTHER, so nothing beneath them is read as a point.
        if (namespace.equals(uri)) {
            if (parent == Node.GPX && "trk".equals(local)) node = Node.TRACK;
            else if (parent == Node.GPX && "rte".equals(local)) node = Node.ROUTE;
            else if (parent == Node.TRACK && "trkseg".equals(local)) node = Node.SEGMENT;
            else if ((parent == Node.SEGMENT && "trkpt".equals(local))
                    || (parent == Node.ROUTE && "rtept".equals(local))) {
                // Point elements push OTHER, so nothing nested inside a point is treated as track
                // structure.
                addPoint(attrs); path[depth++] = Node.OTHER; return;
            }
        }
        // Entering a segment or route, or any non-point child of one, forces a break before the
        // next point.
        if (node == Node.SEGMENT || node == Node.ROUTE || parent == Node.SEGMENT
                || parent == Node.ROUTE) newSegment = true;
        path[depth++] = node;
    }

    @Override public void endElement(String uri, String local, String name) { depth--; }

    private void addPoint(Attributes attrs) throws SAXException {
        // The cap counts every candidate, including points later rejected.
        if (++candidates > MAX_POINTS) throw new SAXException("GPX exceeds 100,000 points");
        double latitude = coordinate(attrs.getValue("", "lat"));
        double longitude = coordinate(attrs.getValue("", "lon"));
        // NaN from coordinate fails both comparisons, so a missing or malformed value drops the
        // point and breaks the line.
        if (!(Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180)) { newSegment = true; return; }
        // A separator is added only before a point and never first, so the list never starts or
        // ends with null or holds two in a row.
        if (newSegment && !points.isEmpty()) points.add(null);
        points.add(new double[]{latitude, longitude}); newSegment = false;
    }

    private static double coordinate(String text) {
        // Length is checked before trimming, so more than 48 characters fails even when most are
        // spaces. Exponents such as 1e3 are refused, while .5 and 5. are accepted.
        if (text == null || text.length() > 48) return Double.NaN;
        text = text.trim();
        return DECIMAL.matcher(text).matches() ? Double.parseDouble(text) : Double.NaN;
    }

    private static final class GpxStream extends InputStream {
        private final InputStream source; private int remaining = MAX_BYTES, before, previous;
        GpxStream(InputStream source) { this.source = source; }
        @Override public int read() throws IOException {
            int value = source.read(); if (value >= 0) check(value); return value;
        }
        @Override public int read(byte[] target, int offset, int length) throws IOException {
            // Reading at most one byte beyond the allowance means the overflowing byte is actually
            // read and check throws.
            int limit = remaining + 1, count = source.read(target, offset, Math.min(length, limit));
            for (int i = 0; i < count; i++) check(target[offset + i] & 255);
            return count;
        }
        private void check(int value) throws IOException {
            if (--remaining < 0) throw new IOException("GPX exceeds 32 MiB");
            // A zero byte, which UTF-16 encoded ASCII would contain, is refused.
            if (value == 0) throw new IOException("Expected UTF-8 GPX");
            // before and previous persist across calls, so <!D or <!E is caught even when split
            // between reads. This refuses those sequences anywhere in the input, including inside
            // comments or CDATA.
            if (before == '<' && previous == '!' && (value == 'D' || value == 'E'))
                throw new IOException("GPX declarations for DTDs and entities are disabled");
            before = previous; previous = value;
        }
    }
}
