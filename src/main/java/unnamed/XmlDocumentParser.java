package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class XmlDocumentParser extends MarkupList {
    // Document members
    private String xmlVersion;
    private Boolean standalone;

    // Root element
    private int rootIndex = -1; // There is no root element

    /** Default constructor */
    public XmlDocumentParser() {
        super();
    }

    /** Sets the XML version */
    public final void setXmlVersion(String version) {
        xmlVersion = version;
    }

    /** Sets the standalone document flag */
    public final void setStandalone(Boolean standalone) {
        this.standalone = standalone;
    }

    /** Inserts an element, keeping track of the root element index
     */
    public final void insertElement(int index, int type, Object element) {
        // Hold the reference to the root element
        if (type == 2) {
            rootIndex = index;
        } // Shift root index right
        else if (rootIndex >= index) {
            rootIndex++;
        }
        super.insertElement(index, type, element);
    }

    /** Parses a document
     */
    public final void parse(XmlPullParser reader)
            throws IOException, XmlPullParserException {

        // Environment configuration
        reader.require(XmlPullParser.START_DOCUMENT, null, null);

        // Advances past the start of the document so the declaration's encoding and standalone
        // values can be read.
        reader.nextToken();

        xmlVersion = reader.getInputEncoding();
        standalone = (Boolean) reader.getProperty("http://xmlpull.org/v1/doc/properties.html#xmldecl-standalone");

        super.parse(reader);

        // Stream must have ended
        if (reader.getEventType() != 1) {
            throw new RuntimeException("Document end expected!");
        }
    }

    /** Returns the root tag */
    public final PropertyRecord getRootElement() {
        if (rootIndex == -1) {
            throw new RuntimeException("Document has no root element!");
        }
        return (PropertyRecord) elementAt(rootIndex);
    }

    /** Writes the document to a stream
     */
    public final void write2(XmlSerializer writer) throws IOException {

        // The declaration is written before the content, and the stream is flushed only once all
        // of it has been written.
        writer.startDocument(xmlVersion, standalone);

        // Root tag
        write(writer);

        writer.flush();
    }
}
