/*
 * Turns XML property-list text or a file into plain Java collections. Both public entry points
 * wrap their source in an InputSource and hand it to the private parse. That method builds a DOM,
 * steps past an outer plist element and requires a dict, then value walks the tree recursively. At
 * every level, elements keeps only element children, so whitespace text and comments between tags
 * never reach value. Nothing is shared between calls: each parse makes its own factory and
 * builder.
 */
package i;

import android.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an XML property list. dict gives a HashMap&lt;String, Object&gt;, array an
 * ArrayList&lt;Object&gt;, string a String, integer an Integer (a Long when it does not fit),
 * real a Double, true/false a Boolean, date a java.util.Date and data a byte[].
 */
public class PlistParser {

    /** The root dict of the plist text. Throws on malformed input or a root that is not a dict. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parse(String plistXml) throws Exception {
        // Null is rejected with IllegalArgumentException before any parsing starts.
        if (plistXml == null)
            throw new IllegalArgumentException("No plist");
        // The cast holds because the private parse returns only after checking that the root is a
        // dict, and value gives a HashMap for a dict.
        return (Map<String, Object>) parse(new InputSource(new StringReader(plistXml)));
    }

    /**
     * Returns the root dict of the plist file at path. The stream is closed in finally whether
     * parsing returns or throws.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseFile(String path) throws Exception {
        InputStream in = new FileInputStream(new File(path));
        try {
            return (Map<String, Object>) parse(new InputSource(in));
        } finally {
            in.close();
        }
    }

    /**
     * Both entry points use this method. Any XML parse error, or a root that is not a dict, ends
     * it with an exception.
     */
    private static Object parse(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness and validation are off, so getTagName gives the plain tag names that
        // the switch in value compares against.
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The DOCTYPE names Apple's DTD; it is never fetched.
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document doc = builder.parse(source);
        Element root = doc.getDocumentElement();
        // An outer plist element is replaced by its first element child. A document whose root is
        // already a dict passes through unchanged. A plist element with no element children makes
        // root null, which the next check rejects.
        if ("plist".equals(root.getTagName()))
            root = firstElement(root);
        if (root == null || !"dict".equals(root.getTagName()))
            throw new IllegalArgumentException("Plist root is not a dict");
        return value(root);
    }

    /**
     * Maps one element to its Java value by tag name, recursing into dict and array children.
     */
    private static Object value(Element e) throws Exception {
        String tag = e.getTagName();
        switch (tag) {
            case "dict": {
                HashMap<String, Object> map = new HashMap<String, Object>();
                // A key is held until the next non-key element consumes it. A value with no
                // pending key is dropped. A key followed by another key is replaced by the second
                // one. A repeated key overwrites the earlier map entry. For example, key a, key b,
                // string x gives {b=x}.
                String key = null;
                for (Element child : elements(e)) {
                    if ("key".equals(child.getTagName())) {
                        key = child.getTextContent();
                    } else if (key != null) {
                        map.put(key, value(child));
                        key = null;
                    }
                }
                return map;
            }
            case "array": {
                ArrayList<Object> list = new ArrayList<Object>();
                for (Element child : elements(e))
                    list.add(value(child));
                return list;
            }
            case "string":
                return e.getTextContent();
            case "integer": {
                // The text is read as a long and narrowed only when it fits. "42" gives Integer
                // 42. "5000000000" is above Integer.MAX_VALUE (2147483647), so it stays a Long.
                // Non-numeric text throws NumberFormatException.
                long n = Long.parseLong(e.getTextContent().trim());
                if (n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE)
                    return Integer.valueOf((int) n);
                return Long.valueOf(n);
            }
            case "real":
                return Double.valueOf(e.getTextContent().trim());
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "date": {
                // The pattern expects seconds precision with a literal trailing Z, and the text is
                // read as UTC. Text that does not match throws ParseException.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(e.getTextContent().trim());
            }
            case "data":
                return Base64.decode(e.getTextContent().trim(), Base64.DEFAULT);
            default:
                // Any other tag ends the whole parse with this exception, and that includes a key
                // element inside an array.
                throw new IllegalArgumentException("Unknown plist element <" + tag + ">");
        }
    }

    private static List<Element> elements(Element parent) {
        List<Element> list = new ArrayList<Element>();
        // Only direct children are visited, in document order.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                list.add((Element) n);
        }
        return list;
    }

    private static Element firstElement(Element parent) {
        List<Element> list = elements(parent);
        // Null when the parent has no element child.
        return list.isEmpty() ? null : list.get(0);
    }
}
