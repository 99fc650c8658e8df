package unnamed;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An XML element: a MarkupList (its content) with a tag, a namespace, attributes and namespace
 * prefixes. MarkupList is the node and XmlDocumentParser the document.
 *
 * The field name holds the namespace ("" for none) and category holds the tag.
 */
public class PropertyRecord extends MarkupList {

    /** The namespace; "" for none. */
    String name = "";

    /** The tag. */
    String category;

    /** Attributes as {namespace, name, value}. */
    private Vector attributes;

    /** Namespace prefixes as {prefix, namespace}. */
    private Vector prefixes;

    /**
     * Set through setParent by package code; null until then.
     */
    private MarkupList parent;

    public PropertyRecord() {
    }

    /** The tag. */
    public final String getCategory() {
        return this.category;
    }

    public final void setCategory(String category) {
        this.category = category;
    }

    /** The namespace. */
    public final String getName() {
        return this.name;
    }

    /** Sets the namespace; null becomes "". */
    public final void setName(String namespace) {
        this.name = (namespace != null) ? namespace : "";
    }

    public final MarkupList getParent() {
        return this.parent;
    }

    final void setParent(MarkupList parent) {
        this.parent = parent;
    }

    /** Declares a namespace prefix on this element. */
    public final void addExtra(String prefix, String namespace) {
        // The lists are made on first use, so an element without prefixes or attributes holds no
        // Vector.
        if (this.prefixes == null) {
            this.prefixes = new Vector();
        }
        this.prefixes.addElement(new String[] { prefix, namespace });
    }

    /** The number of attributes. */
    public final int size3() {
        return (this.attributes == null) ? 0 : this.attributes.size();
    }

    /**
     * Sets an attribute; a null namespace is "", and a null value removes the attribute.
     */
    public final void putEntry(String namespace, String attrName, String value) {
        if (this.attributes == null) {
            this.attributes = new Vector();
        }
        if (namespace == null) {
            namespace = "";
        }
        // Searches from the end. A match is changed in place, so the attribute keeps its position
        // in the written order. Only a new name is appended.
        for (int i = this.attributes.size() - 1; i >= 0; i--) {
            String[] attr = (String[]) this.attributes.elementAt(i);
            if (attr[0].equals(namespace) && attr[1].equals(attrName)) {
                if (value == null) {
                    this.attributes.removeElementAt(i);
                } else {
                    attr[2] = value;
                }
                return;
            }
        }
        this.attributes.addElement(new String[] { namespace, attrName, value });
    }

    /**
     * The value of an attribute, or null; a null namespace matches any namespace.
     */
    public final String valueFor(String namespace, String attrName) {
        // Goes through size3, so an element without attributes returns null without touching the
        // list.
        for (int i = 0; i < size3(); i++) {
            String[] attr = (String[]) this.attributes.elementAt(i);
            // attrName must not be null. A null namespace takes the first attribute with that name
            // in any namespace.
            if (attrName.equals(attr[1]) && (namespace == null || namespace.equals(attr[0]))) {
                return attr[2];
            }
        }
        return null;
    }

    /**
     * Reads this element from the parser, which stands on its start tag, and leaves the parser
     * after its end tag.
     */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The namespace counts at depth-1 and at depth bound the declarations made on this start
        // tag. Only those are recorded, not the ones inherited from ancestors.
        for (int i = parser.getNamespaceCount(parser.getDepth() - 1); i < parser.getNamespaceCount(parser.getDepth()); i++) {
            addExtra(parser.getNamespacePrefix(i), parser.getNamespaceUri(i));
        }
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            putEntry(parser.getAttributeNamespace(i), parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        // The pull parser reports an empty-element tag as a start tag and an end tag, so one
        // nextToken reaches the END_TAG.
        if (parser.isEmptyElementTag()) {
            parser.nextToken();
        } else {
            parser.nextToken();
            // MarkupList reads the content. The parser must then stand on this element's end tag,
            // which require checks below.
            super.parse(parser);
            // An element written as a start and end tag pair with nothing between them gets one
            // empty child of kind 7, so it is not left without content.
            if (size() == 0) {
                appendElement(7, "");
            }
        }
        // Throws XmlPullParserException unless the parser is on an end tag with this tag name. A
        // null namespace accepts any namespace.
        parser.require(XmlPullParser.END_TAG, null, this.category);
        parser.nextToken();
    }

    /** Writes this element with its prefixes, attributes and content. */
    public void writeTo(XmlSerializer writer) throws IOException {
        // XmlSerializer applies setPrefix to the next startTag, so the prefixes must be set before
        // it.
        if (this.prefixes != null) {
            for (int i = 0; i < this.prefixes.size(); i++) {
                String[] p = (String[]) this.prefixes.elementAt(i);
                writer.setPrefix(p[0], p[1]);
            }
        }
        writer.startTag(this.name, this.category);
        for (int i = 0; i < size3(); i++) {
            String[] attr = (String[]) this.attributes.elementAt(i);
            writer.attribute(attr[0], attr[1], attr[2]);
        }
        // The content follows the attributes, because XmlSerializer accepts attributes only right
        // after startTag.
        write(writer);
        writer.endTag(this.name, this.category);
    }
}
