/*
 * Parses script XML with SAX into a DOM tree and later reads the script's info element into table
 * metadata. The constructor builds the whole tree at once, so reads afterwards only walk it.
 * getInfo computes its result on first use and keeps it, under the object's lock. localName and
 * attributes are shared helpers for reading elements, used by getInfo and open to other code.
 */
package SyriVex;

import java.io.StringReader;
import java.util.Map;
import java.util.TreeMap;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;

/**
 * A parsed script (.rsd for a table, .rsb for a procedure): its XML and the table or procedure
 * its rsb:info declares.
 */
public class Script {

    private final String name;
    private final Element root;
    private final String path;
    private TableMeta info;

    /**
     * The script of that name, read from the file at path (null for an embedded script).
     */
    public Script(String name, String xml, String path) throws SqlException {
        this.name = name;
        this.path = path;
        try {
            // Built element by element, so each element keeps its line (user data "line"); a fully
            // built tree may be read by several statements at once.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // The handler keeps current as the open node: startElement appends and descends,
            // endElement climbs back, so the tree mirrors the nesting of the text.
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), new org.xml.sax.helpers.DefaultHandler() {
                private Locator locator;
                private Node current = doc;

                @Override
                public void setDocumentLocator(Locator locator) {
                    this.locator = locator;
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attrs) {
                    Element e = doc.createElement(qName);
                    for (int i = 0; i < attrs.getLength(); i++) {
                        e.setAttribute(attrs.getQName(i), attrs.getValue(i));
                    }
                    // Without a locator from the parser the line is recorded as 0.
                    e.setUserData("line", locator == null ? 0 : locator.getLineNumber(), null);
                    // appendChild returns the appended node, so current moves down into the new
                    // element.
                    current = current.appendChild(e);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    current = current.getParentNode();
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    // Every character run becomes its own text node, whitespace between elements
                    // included; a parser may split one run into several calls and so into several
                    // nodes.
                    current.appendChild(doc.createTextNode(new String(ch, start, length)));
                }
            });
            root = doc.getDocumentElement();
        } catch (Exception e) {
            // Any failure, from parser setup to malformed XML, is rethrown as a SqlException that
            // names the script.
            throw new SqlException("Script", "The script " + name + " could not be read: " + ExceptionFormatter.format(e), e);
        }
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Element getRoot() {
        return root;
    }

    public static String localName(Element e) {
        String tag = e.getTagName();
        // With no colon indexOf gives -1 and the whole tag is kept: rsb:info gives info, and info
        // stays info.
        return tag.substring(tag.indexOf(':') + 1);
    }

    public static Map<String, String> attributes(Element e) {
        // Keys are looked up ignoring case, so Title and title are one attribute; a later
        // duplicate overwrites an earlier one.
        Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        return map;
    }

    /**
     * The rsb:info of the script: title and attributes, attr and input columns, outputs.
     */
    public synchronized TableMeta getInfo() {
        if (info == null) {
            Element infoElement = null;
            // Only direct children of the root are searched; when several are named info, the last
            // one wins.
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && localName((Element) n).equals("info")) {
                    infoElement = (Element) n;
                }
            }
            // With no info element the metadata gets an empty attribute map and the loop below
            // adds no columns.
            Map<String, String> attrs = infoElement == null ? new TreeMap<String, String>() : attributes(infoElement);
            // The title defaults to the name without its last extension: runs.rsd gives runs,
            // a.b.rsb gives a.b.
            String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            info = new TableMeta(attrs.containsKey("title") ? attrs.get("title") : base, attrs);
            for (Node n = infoElement == null ? null : infoElement.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    Element c = (Element) n;
                    // Children are matched by their full tag name, not by localName, so a prefixed
                    // tag such as rsb:attr is not read here.
                    String kind = c.getTagName();
                    if (kind.equals("attr") || kind.equals("input")) {
                        // Both attr and input children become columns, with the input flag set
                        // only for input; output children go to a separate list.
                        info.getColumns().add(new ColumnMeta(c.getAttribute("name"), kind.equals("input"), attributes(c)));
                    } else if (kind.equals("output")) {
                        info.getOutputs().add(new ColumnMeta(c.getAttribute("name"), false, attributes(c)));
                    }
                }
            }
        }
        return info;
    }
}
