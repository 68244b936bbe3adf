/*
 * Static helpers that parse an XML answer into its root element, find direct child elements by tag
 * name, read their trimmed text, and turn seconds-since-1970 values into short English UTC dates.
 * The lookups accept null nodes and lists and then give empty results or null, so chained calls
 * need no null checks between steps.
 */
package jalvazo.com.license.sentinel;

import java.io.Reader;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Helpers that read the XML the Sentinel runtime returns.
 */
final class DomUtil {

    /**
     * Dates of the key (UTC), e.g. "Jan 5, 2030".
     */
    static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH)
            .withZone(ZoneOffset.UTC);

    private DomUtil() {
    }

    /**
     * Parses the whole text; external entities are not read.
     */
    static Element getRootElement(Reader reader) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this feature any DOCTYPE makes parsing throw, which also keeps entity declarations
        // out.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement();
    }

    /**
     * The child elements of the node with the given tag name (direct children only).
     */
    static NodeList getNodeList(Node node, String tagName) {
        List<Node> nodes = new ArrayList<Node>();
        NodeList children = node == null ? null : node.getChildNodes();
        int numChildren = children == null ? 0 : children.getLength();
        for (int i = 0; i < numChildren; i++) {
            Node child = children.item(i);
            if (child instanceof Element && tagName.equals(child.getNodeName())) {
                nodes.add(child);
            }
        }

        // A fixed snapshot of the matches: later changes to the tree do not show, and item()
        // returns null outside 0..size-1 instead of throwing.
        return new NodeList() {
            @Override
            public Node item(int index) {
                return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
            }

            @Override
            public int getLength() {
                return nodes.size();
            }
        };
    }

    /**
     * The trimmed text of the first child element with the given tag name, or null.
     */
    static String getStringOfElement(Node node, String tagName) {
        NodeList nodeList = getNodeList(node, tagName);
        // getTextContent() joins the text of all descendants, so nested elements add their text as
        // well.
        return nodeList.getLength() > 0 ? nodeList.item(0).getTextContent().trim() : null;
    }

    /**
     * As above, for the first node of the list that has such a child.
     */
    static String getStringOfElement(NodeList nodeList, String tagName) {
        int numNodes = nodeList == null ? 0 : nodeList.getLength();
        // The first node whose lookup gives non-null wins, even when that value is an empty
        // string.
        for (int i = 0; i < numNodes; i++) {
            String value = getStringOfElement(nodeList.item(i), tagName);
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * The date of a time in seconds since 1970 (UTC); null for no time.
     */
    static String timeToString(String time) {
        return timeToString(time, null);
    }

    /**
     * The date of a start time plus a duration, both in seconds.
     */
    static String timeToString(String time, String duration) {
        if (time == null || time.isBlank()) {
            return null;
        }

        // Non-numeric text throws NumberFormatException; e.g. time "100" with duration "50"
        // formats the instant 150 seconds after the start of 1970.
        long seconds = Long.parseLong(time.trim());
        if (duration != null && !duration.isBlank()) {
            // A blank duration adds nothing, so both forms agree when no duration is given.
            seconds += Long.parseLong(duration.trim());
        }

        return DATE_FORMAT.format(Instant.ofEpochSecond(seconds));
    }
}
