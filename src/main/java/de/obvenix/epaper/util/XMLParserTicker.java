package de.obvenix.epaper.util;

import android.util.Log;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Parses the XML text of a ticker feed into a DOM document.
 */
public class XMLParserTicker {

    /**
     * The parsed document, or null if the text is not well-formed XML.
     */
    public Document getDomElement(String xml) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xml));
            return db.parse(is);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            Log.e("XMLParserTicker", "Error: " + e.getMessage());
            return null;
        }
    }
}
