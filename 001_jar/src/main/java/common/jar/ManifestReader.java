/*
 * Wraps a jar manifest read once from a URL and answers attribute lookups from its main section or
 * from a named section. The constructor reads and closes the stream; a null URL or a read failure
 * leaves manifest null, and then every lookup returns null. Each attribute map is fetched on first
 * use and kept in a field.
 */
package common.jar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ManifestReader {
    Manifest manifest = null;
    Attributes main = null;
    Map<String, Attributes> entries = null;

    public ManifestReader(URL url) {
        try {
            if (url != null) {
                try (InputStream in = url.openStream()) {
                    manifest = new Manifest(in);
                }
            }
        }
        catch (IOException ex) {
            System.out.println("Failed to open manifest file");
        }
    }

    public String getMainAttribute(String name) {
        if (manifest != null) {
            if (main == null) {
                main = manifest.getMainAttributes();
            }
            // Returns null when the main section lacks the attribute.
            return main.getValue(name);
        }
        return null;
    }

    public String getAttribute(String section, String name) {
        if (manifest != null) {
            if (entries == null) {
                entries = manifest.getEntries();
            }
            // Sections are keyed by their Name value; an unknown section gives null.
            Attributes a = entries.get(section);
            if (a != null) {
                return a.getValue(name);
            }
        }
        return null;
    }
}
