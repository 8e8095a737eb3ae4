package common.XML;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * DOM tree of an XML file, optionally validated against the DTD its DOCTYPE names. The DTD is
 * looked up by its name among the program's resources first, then beside the file.
 */
public class XMLTree {
    Document document = null;

    public XMLTree(File file, boolean validate) throws XMLException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(validate);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    // A DTD that the resources hold is taken from there, whatever folder it is named in.
                    URL dtd = XMLTree.class.getResource("/" + systemId.substring(systemId.lastIndexOf('/') + 1));
                    return dtd == null ? null : new InputSource(dtd.toString());
                }
            });
            builder.setErrorHandler(new ErrorHandler() {
                public void warning(SAXParseException e) {
                }

                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }

                public void fatalError(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            document = builder.parse(file);
        }
        catch (ParserConfigurationException | SAXException | IOException e) {
            throw new XMLException(e.getMessage());
        }
    }

    public Node getRoot() {
        return document.getDocumentElement();
    }

    public static String attributeValue(Node node, String name) {
        return ((Element) node).getAttribute(name);
    }

    public static String getText(Node node) {
        return node.getTextContent();
    }
}
