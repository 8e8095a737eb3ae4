/*
 * Tests of the Group menu and of File > Clear. The program is started once for the whole class,
 * and the window is cleared before each test. The helpers addGroup, edit and select are also used
 * by DataFileTest. Every menu action goes through Gui.run or Gui.click, so a dialog that no answer
 * expects makes the test fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 to 6 and 10: the Group menu and File > Clear. */
public class GroupTest {
    @BeforeClass
    public static void start() throws Exception {
        // "*" is given as the last data, and no start dialog is answered.
        Gui.start(Gui.properties("*"));
    }

    @Before
    public void clear() throws Exception {
        EventQueue.invokeAndWait(SecureData.window::clear);
    }

    static void addGroup(String name) throws Exception {
        Gui.click("Add New", Gui.press("OK", name));
    }

    /** Types into the shown table as a user's edit does, without writing it back. */
    static void edit(int row, String entry, String value) throws Exception {
        // Column 0 holds the entry's name and column 1 its value; both are written on the event
        // thread.
        EventQueue.invokeAndWait(() -> {
            SecureData.currentTable.setValueAt(entry, row, 0);
            SecureData.currentTable.setValueAt(value, row, 1);
        });
    }

    /**
     * Selection is done through Gui.run, so dialogs or errors that the change causes are caught.
     */
    static void select(String group) throws Exception {
        for (Component c : Gui.components(SecureData.window.getContentPane())) {
            if (c instanceof JList) {
                Gui.run(() -> ((JList<?>) c).setSelectedValue(group, true));
            }
        }
    }

    @Test
    public void addNewShowsTheGroupAndRefusesAnExistingName() throws Exception {
        addGroup("Mail");
        assertTrue(SecureData.database.get("Mail").getMap().isEmpty());
        assertEquals(0, SecureData.currentTable.getRowCount());
        assertTrue(SecureData.notes.isEditable());

        // "mail" is refused when "Mail" exists, so names are compared without regard to case; the
        // second OK dismisses the error.
        Gui.click("Add New", Gui.press("OK", "mail"), Gui.press("OK"));
        assertTrue(Gui.lastMessage().startsWith("Failed to add group"));

        // An empty name adds no group and shows no message, since any dialog would fail Gui.click.
        Gui.click("Add New", Gui.press("OK", ""));
        assertEquals(1, SecureData.database.getKeys().size());
    }

    @Test
    public void addEntryEditsAreKeptWhenAnotherGroupIsSelected() throws Exception {
        addGroup("Mail");
        addGroup("Bank");
        Gui.run(SecureData.addEntry::doClick);
        // A new entry first appears with the NEW key as its name.
        assertEquals(SecureData.NEW, SecureData.currentTable.getValueAt(0, 0));

        edit(0, "pin", "1234");
        EventQueue.invokeAndWait(() -> SecureData.notes.setText("card"));
        // Changing the selected group must save the shown table and notes into the group being
        // left.
        select("Mail");
        assertEquals(0, SecureData.currentTable.getRowCount());
        assertEquals("1234", SecureData.database.get("Bank").get("pin"));

        select("Bank");
        assertEquals("pin", SecureData.currentTable.getValueAt(0, 0));
        assertEquals("1234", SecureData.currentTable.getValueAt(0, 1));
        assertEquals("card", SecureData.notes.getText());
    }

    @Test
    public void renameKeepsTableEditsAndRefusesAnExistingName() throws Exception {
        addGroup("Mail");
        Gui.run(SecureData.addEntry::doClick);
        // The entry keeps its NEW name and gets only a value.
        edit(0, SecureData.NEW, "bob");
        EventQueue.invokeAndWait(() -> SecureData.notes.setText("card"));
        Gui.run(SecureData.renameGroup::doClick, Gui.press("OK", "Post"));
        assertNull(SecureData.database.get("Mail"));
        assertEquals("bob", SecureData.database.get("Post").get(SecureData.NEW));
        assertEquals("bob", SecureData.currentTable.getValueAt(0, 1));
        assertEquals("card", SecureData.notes.getText());

        addGroup("Bank");
        // Bank is now selected, and renaming it to the existing Post is refused with a message
        // that OK dismisses.
        Gui.run(SecureData.renameGroup::doClick, Gui.press("OK", "Post"), Gui.press("OK"));
        assertTrue(Gui.lastMessage().contains("already exists"));
        assertEquals("bob", SecureData.database.get("Post").get(SecureData.NEW));
    }

    @Test
    public void removeAsksFirstAndKeepsTheLastGroup() throws Exception {
        addGroup("Mail");
        addGroup("Bank");
        // Remove acts on the selected group, here Bank, the one added last, and only after Yes.
        Gui.run(SecureData.removeGroup::doClick, Gui.press("Yes"));
        assertNull(SecureData.database.get("Bank"));
        assertEquals("Notes for Mail", noteLabel());

        // With one group left, the message offers only OK and the group stays.
        Gui.run(SecureData.removeGroup::doClick, Gui.press("OK"));
        assertTrue(Gui.lastMessage().startsWith("The last group cannot be deleted"));
        assertEquals(1, SecureData.database.getKeys().size());
    }

    @Test
    public void clearEmptiesTheDatabaseAfterConfirmation() throws Exception {
        addGroup("Mail");
        Data before = SecureData.database;
        // Clear asks twice; No at the second question leaves the very same Data object in place.
        Gui.click("Clear", Gui.press("Continue"), Gui.press("No"));
        assertSame(before, SecureData.database);

        Gui.click("Clear", Gui.press("Continue"), Gui.press("Yes"));
        assertTrue(SecureData.database.isEmpty());
        // After clearing, the default list is shown and the notes show the licence conditions.
        assertTrue(SecureData.window.defaultList.isShowing());
        assertEquals(SecureData.licence.getShortConditions(), SecureData.notes.getText());
    }

    private static String noteLabel() {
        for (Component c : Gui.components(SecureData.window.getContentPane())) {
            if (c instanceof JLabel && ((JLabel) c).getText().startsWith("Notes for")) {
                return ((JLabel) c).getText();
            }
        }
        return null;
    }
}
