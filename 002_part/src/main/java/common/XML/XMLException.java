package common.XML;

/**
 * Reports an XML file that could not be read: not well formed, not valid, or not there.
 */
public class XMLException extends Exception {
    public XMLException(String message) {
        super(message);
    }
}
