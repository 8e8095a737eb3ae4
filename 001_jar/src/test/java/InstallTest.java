/*
 * Tests that start the installer inside a fresh class loader with no parent, so that the Install
 * class and its resources come only from the listed folders, and then find the Install frame that
 * is showing. The tests read the frame's text area and its labelled buttons, and they press
 * buttons by queuing clicks on the event thread. install() presses the folder button and polls for
 * a showing dialog that holds a JFileChooser. It then approves the given folder and presses
 * Confirm. Each test gets its own frame from start, and close disposes of it afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 19 to 21: the installer's start, installation and cancel. */
public class InstallTest {
    /**
     * Where Install was loaded from, found through its code source; it is passed to the loader so
     * the installer finds its own classes and resources.
     */
    static final URL classes = Install.class.getProtectionDomain().getCodeSource().getLocation();
    /**
     * The Install frame that start found showing; close disposes of it after each test.
     */
    JFrame frame;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void start() throws Exception {
        start(classes);
    }

    /**
     * Starts Install from a class loader that holds only these folders, its classes and resources
     * last, as its jar does: it reads the first META-INF/MANIFEST.MF and software.zip found.
     */
    void start(URL... folders) throws Exception {
        // A null parent keeps the test's class path out of the lookup, so this Install is a
        // different Class object from Install.class; the search below therefore compares against
        // it.
        Class<?> install = new URLClassLoader(folders, null).loadClass("Install");
        // The class comes from another loader, so main is found and called by reflection, here
        // with no arguments.
        install.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        // An empty invokeAndWait returns only after every event queued before it has run,
        // including any frame setup that main queued.
        EventQueue.invokeAndWait(() -> { });
        frame = null;
        // getFrames also returns frames that earlier tests disposed of, so only a showing frame of
        // the loaded class counts; if several match, the last one wins.
        for (Frame f : Frame.getFrames()) {
            if (f.getClass() == install && f.isShowing()) {
                frame = (JFrame) f;
            }
        }
    }

    @After
    public void close() throws Exception {
        EventQueue.invokeAndWait(frame::dispose);
    }

    /**
     * Flattens the component tree depth first, each parent before its children, so searches and
     * button lists follow layout order.
     */
    static List<Component> components(Container container) {
        List<Component> all = new ArrayList<Component>();
        for (Component c : container.getComponents()) {
            all.add(c);
            if (c instanceof Container) {
                all.addAll(components((Container) c));
            }
        }
        return all;
    }

    List<String> buttons() {
        List<String> labels = new ArrayList<String>();
        for (Component c : components(frame.getContentPane())) {
            // Unlabelled buttons are skipped, so the lists the tests compare hold only visible
            // labels in tree order.
            if (c instanceof JButton && !((JButton) c).getText().isEmpty()) {
                labels.add(((JButton) c).getText());
            }
        }
        return labels;
    }

    JTextArea area() {
        for (Component c : components(frame.getContentPane())) {
            if (c instanceof JTextArea) {
                return (JTextArea) c;
            }
        }
        // With no text area, display() fails with a NullPointerException.
        return null;
    }

    String display() {
        return area().getText();
    }

    void press(String label) throws Exception {
        for (Component c : components(frame.getContentPane())) {
            if (c instanceof JButton && ((JButton) c).getText().equals(label)) {
                // The click is queued rather than run here, so a dialog it opens does not block
                // the test thread; every button with a matching label is clicked.
                EventQueue.invokeLater(((JButton) c)::doClick);
            }
        }
        // Returns once the queue has worked through to the click.
        EventQueue.invokeAndWait(() -> { });
    }

    /** Chooses the folder in the dialog that Choose shows. */
    void install(File folder) throws Exception {
        press("Choose installation folder ...");
        JFileChooser chooser = null;
        // Polls every 20 ms, with no time limit, until a showing dialog holds a file chooser.
        while (chooser == null) {
            Thread.sleep(20);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    for (Component c : components((JDialog) w)) {
                        if (c instanceof JFileChooser) {
                            chooser = (JFileChooser) c;
                        }
                    }
                }
            }
        }
        final JFileChooser shown = chooser;
        // Selecting and approving run on the event thread because Swing components must be touched
        // only there.
        EventQueue.invokeAndWait(() -> {
            shown.setSelectedFile(folder);
            shown.approveSelection();
        });
        EventQueue.invokeAndWait(() -> { });
        press("Confirm");
    }

    @Test
    public void startShowsTheDescription() {
        assertTrue(display().startsWith("Installer 1.1\n"));
        assertTrue(display().contains("SecureData 1.4: an encrypted notebook."));
        assertEquals("[Choose installation folder ..., Cancel]", buttons().toString());
    }

    @Test
    public void startWithoutADescriptionShowsTheInstaller() throws Exception {
        // The new folder is listed before the installer's own classes, so this manifest, which has
        // no description section, is the first one read; close first disposes of the frame that
        // the @Before start made.
        Files.write(new File(folder.newFolder("META-INF"), "MANIFEST.MF").toPath(), "Manifest-Version: 1.0\n".getBytes());
        close();
        start(folder.getRoot().toURI().toURL(), classes);
        assertEquals("Installer 1.1\n", display());
        assertEquals("[Choose installation folder ..., Cancel]", buttons().toString());
    }

    @Test
    public void displayGrowsWithTheFilesListed() throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(folder.newFile("software.zip")))) {
            // 60 empty entries, named file0 to file59, make the listing longer than the area's
            // starting size.
            for (int i = 0; i < 60; i++) {
                out.putNextEntry(new ZipEntry("file" + i));
            }
        }
        close();
        start(folder.getRoot().toURI().toURL(), classes);
        install(folder.newFolder());
        assertTrue(display().endsWith("   file59\nInstallation complete\n"));
        JTextArea area = area();
        // The area's preferred height must fit every line, that is, at least the line count times
        // the font's line height.
        assertTrue(area.getPreferredSize().height >= area.getLineCount() * area.getFontMetrics(area.getFont()).getHeight());
    }

    @Test
    public void confirmUnpacksTheSoftwareAndCancelListsItRemoved() throws Exception {
        install(folder.getRoot());
        assertTrue(new File(folder.getRoot(), "securedata.jar").isFile());
        assertTrue(new File(folder.getRoot(), "doc/help.html").isFile());
        assertTrue(display().contains("Install to:\n   " + folder.getRoot().getPath()));
        assertTrue(display().endsWith("Installation complete\n"));
        assertEquals("[Cancel, Finish]", buttons().toString());

        // Cancel after a finished installation deletes the unpacked files and names each one.
        press("Cancel");
        assertTrue(display().contains("   securedata.jar removed\n"));
        assertTrue(display().contains("   help.html removed\n"));
        assertTrue(display().endsWith("Installation removed\n"));
        assertEquals("[Close]", buttons().toString());
    }

    @Test
    public void cancelBeforeInstallingLeavesClose() throws Exception {
        // Cancel before a folder is chosen installs nothing and leaves only Close.
        press("Cancel");
        assertTrue(display().endsWith("Installation cancelled\n"));
        assertEquals("[Close]", buttons().toString());
    }
}
