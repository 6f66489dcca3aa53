/*
 * Parses XML for android.util.Xml.parse with the JDK's namespace-aware SAX parser instead of
 * Android's expat-based one; each call builds a new reader that feeds the given handler.
 */
package host;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Host stand-in: android.util.Xml.parse runs on native expat, which Robolectric does not load. This shadow parses
 * the same way (SAX, namespace-aware, handler sees local names) with the JDK parser.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            reader(contentHandler).parse(new InputSource(new StringReader(xml)));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
        InputSource source = new InputSource(in);
        source.setEncoding(encoding.name().replace('_', '-'));
        reader(contentHandler).parse(source);
    }

    private static XMLReader reader(ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            return reader;
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
