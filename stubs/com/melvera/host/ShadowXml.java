package com.melvera.host;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Stand-in for the platform's native XML parser (Expat) behind
 * {@link Xml#parse(InputStream, Xml.Encoding, ContentHandler)}, which the JVM host lacks: the JDK's
 * namespace-aware SAX parser does the parsing. Robolectric applies it through the tests'
 * robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        final XMLReader reader;
        try {
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        reader.setContentHandler(contentHandler);
        final InputSource source = new InputSource(in);
        // UTF_8 -> UTF-8, ISO_8859_1 -> ISO-8859-1, ...
        source.setEncoding(encoding.name().replace('_', '-'));
        reader.parse(source);
    }
}
