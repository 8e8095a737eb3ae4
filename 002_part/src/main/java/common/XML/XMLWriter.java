package common.XML;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes an XML file in UTF-8, one tag at a time, escaping text and attribute values. The file
 * starts with the XML declaration and a DOCTYPE naming its root element and DTD.
 */
public class XMLWriter {
    Writer out = null;

    public XMLWriter(File file, String root, String dtd) throws IOException {
        out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.write("<!DOCTYPE " + root + " SYSTEM \"" + dtd + "\">\n");
    }

    public void openTag(String name) throws IOException {
        out.write("<" + name);
    }

    public void attribute(String name, String value) throws IOException {
        out.write(" " + name + "=\"");
        escapeWrite(value);
        out.write("\"");
    }

    public void closeTag() throws IOException {
        out.write(">");
    }

    public void escapeWrite(String text) throws IOException {
        if (text != null) {
            out.write(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
        }
    }

    public void endTag(String name) throws IOException {
        out.write("</" + name + ">\n");
    }

    public void textElement(String name, String text) throws IOException {
        openTag(name);
        closeTag();
        escapeWrite(text);
        endTag(name);
    }

    public void close() throws IOException {
        out.close();
    }
}
