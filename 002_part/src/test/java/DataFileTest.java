/*
 * Tests of saving, opening and refusing database files. The program is started once for the whole
 * class, with properties that name previous.xml as the last data and its folder as the current
 * directory, and the pass phrase dialog is answered. The keys loaded at that point are kept. The
 * window and database are static and shared, so each test first clears the window and then drives
 * menus and dialogs through Gui. Results are checked in SecureData.database, currentTable and
 * notes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import common.XML.XMLTree;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 1 (loading the last data at the start), 7, 8, 9, 11 and 12: the database file. previous.xml
 * was saved by SecureData 1.4 with the pass phrase "opensesame" and the reminder "sesame".
 */
public class DataFileTest {
    /**
     * Turning the resource URL into a File needs the test resources to sit in a folder on disk,
     * because new File(URI) accepts only file URIs.
     */
    static File previous;
    /**
     * Saved straight after the start, because clear() empties the database before every test.
     */
    static List<String> loadedAtStart;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        previous = new File(DataFileTest.class.getResource("/previous.xml").toURI());
        Properties properties = Gui.properties(previous.getName());
        properties.setProperty(SecureData.CURRENT_DIRECTORY_KEY, previous.getParent());
        Gui.start(properties, Gui.press("OK", "opensesame"));
        loadedAtStart = Arrays.asList(SecureData.database.getKeys().toArray(new String[0]));
    }

    @Before
    public void clear() throws Exception {
        EventQueue.invokeAndWait(SecureData.window::clear);
    }

    /**
     * Answers the file chooser first, then the pass phrase dialog, in the order Open shows them.
     */
    static void open(File file, String passPhrase) throws Exception {
        Gui.click("Open", Gui.choose(file), Gui.press("OK", passPhrase));
    }

    @Test
    public void startLoadsTheLastData() {
        assertEquals(Arrays.asList("Bank", "Mail"), loadedAtStart);
    }

    @Test
    public void savedDatabaseOpensUnchanged() throws Exception {
        GroupTest.addGroup("Mail");
        Gui.run(SecureData.addEntry::doClick);
        // Each edit writes to row 0, the row the test expects the newly added entry to take.
        GroupTest.edit(0, "user", "bob");
        GroupTest.addGroup("Bank");
        Gui.run(SecureData.addEntry::doClick);
        GroupTest.edit(0, "pin", "1234");
        Gui.run(SecureData.addEntry::doClick);
        GroupTest.edit(0, "account", "12-34");
        EventQueue.invokeAndWait(() -> SecureData.notes.setText("card\nsecond line"));
        // The save asks for the pass phrase twice and then a reminder; the reminder's &, < and
        // accented letter check XML escaping and UTF-8. The name chosen has no extension, and the
        // next line expects that .xml is added.
        Gui.run(SecureData.saveFile::doClick, Gui.press("OK", "letmein", "letmein", "a & b < c \u00e9"), Gui.choose(new File(folder.getRoot(), "db")));
        File file = new File(folder.getRoot(), "db.xml");
        assertTrue(file.exists());
        assertEquals("a & b < c \u00e9", Data.getReminder(file));

        Gui.click("Clear", Gui.press("Yes"));
        open(file, "letmein");
        // Mail was added first, yet the keys come back as Bank and then Mail.
        assertEquals(Arrays.asList("Bank", "Mail"), Arrays.asList(SecureData.database.getKeys().toArray()));
        assertEquals("1234", SecureData.database.get("Bank").get("pin"));
        assertEquals("12-34", SecureData.database.get("Bank").get("account"));
        assertEquals("card\nsecond line", SecureData.database.get("Bank").getNotes());
        assertEquals("bob", SecureData.database.get("Mail").get("user"));
        // After opening, the table shows Bank with account in its first row.
        assertEquals("account", SecureData.currentTable.getValueAt(0, 0));
    }

    static String salt(File file) throws Exception {
        // The file is parsed with validation, and the salt is read from the root element.
        return XMLTree.attributeValue(new XMLTree(file, true).getRoot(), "salt");
    }

    @Test
    public void wrongPassPhraseLoadsNothing() throws Exception {
        // The pass phrase differs only in its last letter; the second OK dismisses the error
        // message.
        Gui.click("Open", Gui.choose(previous), Gui.press("OK", "opensesamf"), Gui.press("OK"));
        assertTrue(Gui.lastMessage().contains("incorrect pass phrase"));
        assertTrue(SecureData.database.isEmpty());
    }

    @Test
    public void loadPreviousDataAndShowReminder() throws Exception {
        // the folder that the start read: the other tests save and open elsewhere
        OpenFile.currentDirectory = previous.getParentFile();
        Gui.run(SecureData.previousFile::doClick, Gui.press("OK", "opensesame"));
        assertEquals("bob", SecureData.database.get("Mail").get("user"));
        String[] shown = new String[1];
        // The reminder dialog's message is a JTextArea; its text is read before OK closes the
        // dialog.
        Gui.run(SecureData.showReminderFile::doClick, dialog -> {
            for (Component c : Gui.components(dialog)) {
                if (c instanceof JOptionPane) {
                    shown[0] = ((JTextArea) ((JOptionPane) c).getMessage()).getText();
                }
            }
            Gui.press("OK").accept(dialog);
        });
        assertEquals("sesame", shown[0]);
    }

    @Test
    public void setPassPhraseEncryptsTheNextSave() throws Exception {
        GroupTest.addGroup("Mail");
        Gui.run(SecureData.addEntry::doClick);
        File file = new File(folder.getRoot(), "db.xml");
        // An empty reminder is accepted.
        Gui.run(SecureData.saveFile::doClick, Gui.press("OK", "first", "first", ""), Gui.choose(file));
        String salt = salt(file);
        // 32 lowercase hex digits, that is, 16 bytes.
        assertTrue(salt, salt.matches("[0-9a-f]{32}"));
        // the same pass phrase again: the salt is random, not taken from it
        Gui.click("Set pass phrase", Gui.press("OK", "first", "first", ""));
        // Once the file is known, a save shows no chooser, and Gui.run would fail on any dialog
        // that did appear.
        Gui.run(SecureData.saveFile::doClick);
        assertNotEquals(salt, salt(file));
        Gui.click("Set pass phrase", Gui.press("OK", "second", "second", ""));
        Gui.run(SecureData.saveFile::doClick);

        Gui.click("Clear", Gui.press("Yes"));
        // After the pass phrase change, the first pass phrase is refused.
        Gui.click("Open", Gui.choose(file), Gui.press("OK", "first"), Gui.press("OK"));
        assertTrue(Gui.lastMessage().contains("incorrect pass phrase"));
        open(file, "second");
        // The entry added before the saves is kept under the NEW key with an empty value.
        assertEquals("", SecureData.database.get("Mail").get(SecureData.NEW));
    }

    @Test
    public void filesThatAreNotDatabasesAreRefused() throws Exception {
        // Each case pairs the file's text with a part of the message its refusal must show.
        String[][] cases = {
            { "<!DOCTYPE secure SYSTEM \"securedata.dtd\"><secure version=\"1.4\"><entry name=\"x\">00</entry></secure>", "badly constructed XML file" },
            { "<!DOCTYPE other [<!ELEMENT other EMPTY>]><other/>", "root node of XML file has incorrect name" },
            { "<!DOCTYPE secure SYSTEM \"securedata.dtd\"><secure version=\"1.4.1\"></secure>", "not of the form x.y" },
        };
        for (String[] c : cases) {
            File file = folder.newFile();
            try (Writer out = new FileWriter(file)) {
                out.write(c[0]);
            }
            // The second OK dismisses the error message; the database must stay empty.
            Gui.click("Open", Gui.choose(file), Gui.press("OK", "opensesame"), Gui.press("OK"));
            assertTrue(Gui.lastMessage(), Gui.lastMessage().contains(c[1]));
            assertTrue(SecureData.database.isEmpty());
        }
    }
}
