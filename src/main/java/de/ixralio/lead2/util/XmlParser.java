/*
 * Parses an XML string with the platform DOM parser and returns its root element, or null if
 * configuration or parsing fails.
 */
package de.ixralio.lead2.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XmlParser {

    public static Element parse(String xml) {

        // getBytes uses the platform default charset, so the string is re-encoded before the
        // parser reads it.
        InputStream inputStream =  new ByteArrayInputStream(xml.getBytes());
        Document doc;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities; ignore parsers that lack these features
            for (String feature : new String[] {
                    "http://xml.org/sax/features/external-general-entities",
                    "http://xml.org/sax/features/external-parameter-entities"}) {
                try {
                    factory.setFeature(feature, false);
                } catch (ParserConfigurationException ignored) {
                }
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            try {
                doc = builder.parse(inputStream);
                return doc.getDocumentElement();
            } catch (SAXException | IOException e) {
                e.printStackTrace();
            }
        } catch (ParserConfigurationException | FactoryConfigurationError e) {
            e.printStackTrace();
        }

            return null;
    }
}
