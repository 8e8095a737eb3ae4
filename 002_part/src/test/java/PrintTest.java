/*
 * Checks File > Print on a database that was never saved, and the order in which a Printer lays
 * out its pages. The page helper renders one page index onto a recording Graphics2D and returns
 * the drawString texts in call order, or null past the last page. The layout test builds a Data
 * with groups A and B and sizes the paper so B does not fit. It then expects the name pages before
 * the value pages, each ending in a footer.
 */
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.AdditionalAnswers.delegatesTo;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.invocation.Invocation;

/** Job 13: File > Print, and the layout of the printed pages. */
public class PrintTest {
    /**
     * Shared drawing target: every rendered page draws onto this 400 by 1000 image, and its
     * graphics also supply the font metrics for the layout sums.
     */
    static final BufferedImage image = new BufferedImage(400, 1000, BufferedImage.TYPE_INT_RGB);

    @BeforeClass
    public static void start() throws Exception {
        Gui.start(Gui.properties("*"));
    }

    @Test
    public void printNeverSavedDatabase() throws Exception {
        GroupTest.addGroup("Mail");
        Gui.run(SecureData.addEntry::doClick);
        // Passes as long as clicking Print, pressing Yes and then cancelling raises nothing.
        Gui.click("Print", Gui.cancelPrinting(Gui.press("Yes")));
    }

    /** The strings that the page draws, or null where there is no such page. */
    static List<String> page(Printer printer, PageFormat format, int page) {
        // The mock passes every call through to real image graphics, so drawing still runs while
        // Mockito records each call for inspection.
        Graphics2D g = mock(Graphics2D.class, delegatesTo(image.createGraphics()));
        if (printer.print(g, format, page) == Printable.NO_SUCH_PAGE) {
            return null;
        }
        List<String> drawn = new ArrayList<String>();
        // Invocations come back in call order, so the list keeps the order in which the page drew
        // its texts.
        for (Invocation i : mockingDetails(g).getInvocations()) {
            if (i.getMethod().getName().equals("drawString")) {
                drawn.add((String) i.getArgument(0));
            }
        }
        return drawn;
    }

    @Test
    public void groupThatDoesNotFitStartsTheNextPageAndNamesComeFirst() throws Exception {
        Data data = new Data();
        Gui.run(() -> {
            try {
                data.addGroup("A").addEntry("a1", "va1");
                Data.EntryMap b = data.addGroup("B");
                b.addEntry("b1", "vb1");
                b.addEntry("b2", "vb2");
                b.addEntry("b3", "vb3");
            }
            catch (DataException e) {
                throw new AssertionError(e);
            }
        });
        Printer[] printer = new Printer[1];
        // The one-element array lets the lambda hand the Printer back out of Gui.run.
        Gui.run(() -> printer[0] = new Printer(data, "test"), Gui.cancelPrinting());

        // Room on a page for group A, B's name and its first entry, but not for all of B
        int group = Printer.GROUP_BEFORE + image.createGraphics().getFontMetrics(Printer.GROUP_FONT).getHeight() + Printer.GROUP_AFTER;
        int entry = image.createGraphics().getFontMetrics(Printer.TEXT_FONT).getHeight();
        Paper paper = new Paper();
        // Room for two blocks of group heading plus one entry, plus half an entry: A and a1 take
        // one block, B and b1 the second, and the half left over is too small for b2, so all of B
        // moves to page 2.
        paper.setImageableArea(0, 0, 400, Printer.PAGE_TOP + 2 * (group + entry) + entry / 2 + Printer.FOOTER_SPACE);
        PageFormat format = new PageFormat();
        format.setPaper(paper);

        // The footer embeds the Printer's own now value, so the expected strings are built from it
        // rather than from the clock.
        String printed = " printed " + printer[0].now;
        // Indexes 0 and 1 hold the names of pages 1 and 2, and indexes 2 and 3 the values of the
        // same pages, so four indexes hold two pages of content.
        assertEquals(Arrays.asList("A", "a1", "Left of page 1" + printed), page(printer[0], format, 0));
        assertEquals(Arrays.asList("B", "b1", "b2", "b3", "Left of page 2" + printed), page(printer[0], format, 1));
        assertEquals(Arrays.asList("va1", "Right of page 1" + printed), page(printer[0], format, 2));
        assertEquals(Arrays.asList("vb1", "vb2", "vb3", "Right of page 2" + printed), page(printer[0], format, 3));
        // One index past the last page must report NO_SUCH_PAGE, which page turns into null.
        assertEquals(null, page(printer[0], format, 4));
    }
}
