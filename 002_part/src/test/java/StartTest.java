/*
 * Starts the GUI once with properties from "*" and checks what startup shows. The window title and
 * notes must come from the licence. Loading the last data must be off, with an empty database, and
 * the About dialog must begin with the licence's full spec.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 and 17: the start, with loading previous data turned off, and the About menu. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Gui.start(Gui.properties("*"));
    }

    @Test
    public void startShowsLicenceAndReadsProperties() {
        assertEquals(SecureData.licence.getFullSpec(), SecureData.window.getTitle());
        assertTrue(SecureData.window.getTitle().startsWith("SecureData 1.4"));
        assertEquals(SecureData.licence.getShortConditions(), SecureData.notes.getText());
        assertTrue(SecureData.notes.getText().contains("2006-2013"));
        // With loading the last data off, there is no previous file to offer and the database must
        // start empty.
        assertFalse(SecureData.loadLastData.getState());
        assertFalse(SecureData.previousFile.isEnabled());
        assertTrue(SecureData.database.isEmpty());
    }

    @Test
    public void aboutShowsFullSpec() throws Exception {
        // The About dialog is a message dismissed by pressing OK, after which lastMessage returns
        // its text.
        Gui.click("About SecureData", Gui.press("OK"));
        assertTrue(Gui.lastMessage().startsWith(SecureData.licence.getFullSpec()));
    }
}
