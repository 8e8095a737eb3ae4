/*
 * Tests reading a manifest: each test writes manifest text to a temporary file and reads it
 * through a ManifestReader built from the file's URL. Main attributes and the attributes of a
 * named section are looked up separately. A null URL or a file that does not exist gives null for
 * every lookup.
 */
package common.jar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 22: reading a jar's manifest. */
public class ManifestReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    ManifestReader read(String text) throws Exception {
        File file = folder.newFile();
        try (Writer out = new FileWriter(file)) {
            out.write(text);
        }
        return new ManifestReader(file.toURI().toURL());
    }

    @Test
    public void readsMainAndSectionAttributes() throws Exception {
        // The blank line ends the main section, and the "Name: software" line starts the named
        // section that getAttribute reads.
        ManifestReader reader = read("Manifest-Version: 1.0\nMain-Class: Install\n\nName: software\nDescription: description.txt\n\n");
        assertEquals("Install", reader.getMainAttribute("Main-Class"));
        assertEquals("description.txt", reader.getAttribute("software", "Description"));
        assertNull(reader.getMainAttribute("Description"));
        assertNull(reader.getAttribute("software", "Main-Class"));
        assertNull(reader.getAttribute("other", "Description"));
    }

    @Test
    public void missingManifestGivesNull() throws Exception {
        // The URL is resolved against the temporary folder, but no file is ever written there.
        for (ManifestReader reader : new ManifestReader[] { new ManifestReader(null), new ManifestReader(new URL(folder.getRoot().toURI().toURL(), "missing.MF")) }) {
            assertNull(reader.getMainAttribute("Manifest-Version"));
            assertNull(reader.getAttribute("software", "Description"));
        }
    }
}
