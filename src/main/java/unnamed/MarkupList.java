/*
 * Holds an ordered mix of child records and text tokens read from an XmlPullParser, and writes
 * them back through an XmlSerializer. Each element lives in items, and its type code is stored as
 * one char at the same position in types, so the two must change together. The codes are the
 * XmlPullParser event constants: 2 for a nested PropertyRecord, and 4 to 10 for text-like tokens.
 * parse appends tokens until an end tag or the end of the document, and write replays them in
 * order.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarkupList {

    private java.util.Vector items;

    private StringBuffer types;


    /**
     * Rejects null. Type 2 must be a PropertyRecord, which gets this list as its parent, and every
     * other type must be a String. Both stores are created together on the first insert.
     */
    public void insertElement(int index, int type, Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        if (items == null) {
            items = new java.util.Vector();
            types = new StringBuffer();
        }

        if (type == 2) {
            if (!(obj instanceof PropertyRecord)) {
                throw new RuntimeException("Element obj expected)");
            }
            PropertyRecord elt = (PropertyRecord) obj;
            elt.setParent(this);
        } else {
            if (!(obj instanceof String)) {
                throw new RuntimeException("String expected");
            }
        }

        items.insertElementAt(obj, index);
        types.insert(index, (char) type);
    }


    public final void appendElement(int type, Object obj) {
        insertElement(size(), type, obj);
    }

    public PropertyRecord createElement(String name, String namespace) {
        PropertyRecord r = new PropertyRecord();
        r.name = name != null ? name : "";
        r.category = namespace;
        return r;
    }

    public final Object elementAt(int index) {
        return items.elementAt(index);
    }

    /**
     * Returns 0 before the first insert, while items is still null.
     */
    public final int size() {
        return items == null ? 0 : items.size();
    }


    public final PropertyRecord getElement(int index) {
        Object o = elementAt(index);
        return o instanceof PropertyRecord ? (PropertyRecord) o : null;
    }

   /**
    * Returns the string only for text (4), CDATA (5) and ignorable whitespace (7). Other types,
    * including entity references and comments, give null.
    */
   public final String getString(int index) {
        int t = typeAt(index);

        return t == 4
            || t == 7
               || t == 5 ? (String) elementAt(index) : null;
    }

    private int typeAt(int index) {
        return types.charAt(index);
    }

    public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
        boolean end = false;
        do {
            int type = p.getEventType();
            switch (type) {
                // A start tag becomes a child record that parses its own content. No nextToken is
                // called in this branch, so progress depends on elem.parse.
                case 2:
                    PropertyRecord elem = createElement(p.getNamespace(), p.getName());
                    appendElement(2, elem);
                    elem.parse(p);
                    break;
                case 1:
                case 3:
                    // The closing end tag or end of document stays as the current event and is not
                    // consumed.
                    end = true;
                    break;
                default:
                    if (p.getText() != null) {
                        // Type 6 with text is stored as plain text (4). Only a type 6 with no
                        // text, but with a name, stays an entity reference.
                        appendElement(type == 6 ? 4 : type, p
                                .getText());
                    } else if (type == 6 && p.getName() != null) {
                        appendElement(6, p.getName());
                    }
                    p.nextToken();
                    break;
            }
        } while (!end);
    }

    public final void write(XmlSerializer writer) throws IOException {
            
        if (items == null) {
            return;
        }
        int len = items.size();

        for (int i = 0; i < len; i++) {
            int type = typeAt(i);
            Object o = items.elementAt(i);
            switch (type) {
                case 2:
                    ((PropertyRecord)o).writeTo(writer);
                    break;
                case 4:
                    writer.text((String) o);
                    break;
                case 5:
                    writer.cdsect((String) o);
                    break;
                case 6:
                    writer.entityRef((String) o);
                    break;
                case 7:
                    writer.ignorableWhitespace((String) o);
                    break;
                case 8:
                    writer.processingInstruction((String) o);
                    break;
                case 9:
                    writer.comment((String) o);
                    break;
                case 10:
                    writer.docdecl((String) o);
                    break;
                // Codes 1 and 3, or any code outside 2 and 4 to 10 inserted directly, reach here
                // and stop the write.
                default:
                    throw new RuntimeException("Illegal type: " + type);
            }
        }
    }

}
