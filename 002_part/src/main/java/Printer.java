import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.OrientationRequested;

//-----------------------------------------------------------
/** This class handles printing of the entries of the Data object */
class Printer implements Printable
{
  // Constants
  static final Font TEXT_FONT = new Font("Times New Roman", Font.PLAIN, 12);
  static final int TEXT_BEFORE = 0;
  static final int TEXT_AFTER = 0;
  static final Font GROUP_FONT = new Font("Times New Roman", Font.BOLD, 12);
  static final int GROUP_BEFORE = 6;
  static final int GROUP_AFTER = 3;

  // Page layout
  static final int PAGE_TOP = 20;         // Drop from the top of the page to start printing
  static final int FOOTER_SPACE = 20;     // Room needed for footer
  static final int FOOTER_BEFORE = 4;     // White space before footer text
  static final Font FOOTER_FONT = new Font("Times New Roman", Font.ITALIC, 12);
  static final String SEPARATOR = " = "; // Separator between name and value
  final String now = String.format("%1$tY%1$tm%1$td", Calendar.getInstance());

  // Fields
  Data data;                              // The data to print
  Pager pager = null;                     // Object to lay out pages

  //===========================================================
  /** Printer constructor.
   * @param data - the data to print
   * @param title - title of document
   **/
  Printer(Data data, String title)
  {
    this.data = data;

    // Set up sensible options
    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
    aset.add(OrientationRequested.PORTRAIT);
    aset.add(new Copies(1));
    aset.add(new JobName(title, null));

    // Create a printer job
    PrinterJob job = PrinterJob.getPrinterJob();
    job.setPrintable(this);

    // Use the default printer, then show the page and print dialogs
    PrintService printer = PrintServiceLookup.lookupDefaultPrintService();
    if (printer != null)
    {
      try
      {
        job.setPrintService(printer);
        job.pageDialog(aset);
        if (job.printDialog(aset))
        {
          // Print it
          job.print(aset);
          SecureData.success("Data sent to printer");
        }
        else
        {
          SecureData.success("Printing cancelled");
        }
      }
      catch (PrinterException exc)
      {
        SecureData.error(exc.getMessage());
      }
    }
  }

  //===========================================================
  // Each laid out page is printed twice: first the left (name) halves, then the right (value) halves
  public int print(Graphics graphics, PageFormat pf, int page)
  {
    Graphics2D g = (Graphics2D) graphics;

    // Bring origin of drawing to where the printable part of the page begins.
    g.translate(pf.getImageableX(), pf.getImageableY());

    g.setColor(Color.BLACK);
    try
    {
      if (pager == null)
      {
        // Lay out the pages
        pager = layoutPages(data.getKeys(), g, pf);
      }
      System.out.println("Page " + page);
      int width = (int) pf.getImageableWidth();
      if (page >= (pager.pages() * 2))
      {
        // No more pages
        return NO_SUCH_PAGE;
      }

      // Decide if printing left or right so we can do both at once
      boolean printingRight = (page >= pager.pages());

      // Serial page number
      if (printingRight)
      {
        page -= pager.pages();
      }

      // Get the page data
      Page p = pager.getPage(page);

      // Now print the page
      int drop = PAGE_TOP;
      for (Line l : p.getLines())
      {
        // Add rule before
        if (l.getRuleBefore())
        {
          g.drawLine(0, drop - l.getDrop(g) / 2, width, drop - l.getDrop(g) / 2);
        }

        // Print the line
        drop += l.getSpaceBefore();
        g.setFont(l.getFont());
        String text = printingRight ? l.getRightText() : l.getLeftText();
        if (text != null)
        {
          g.drawString(text, 0, drop);
        }
        drop += l.getDrop(g);
      }

      // Now add the end of page
      g.setFont(FOOTER_FONT);
      String footer = (printingRight ? "Right" : "Left") + " of page " + (page + 1) + " printed " + now;
      FontMetrics f = graphics.getFontMetrics(FOOTER_FONT);
      int wid = f.stringWidth(footer);
      int x = (width - wid) / 2;
      g.drawString(footer, x, drop + FOOTER_BEFORE);
      return (PAGE_EXISTS);
    }
    catch (Exception e)
    {
      SecureData.error("Cannot print data: " + e.getMessage());
      return NO_SUCH_PAGE;
    }
  }

  //===========================================================
  /** Create the pages */
  private Pager layoutPages(Set<String> groups, Graphics2D g, PageFormat pf) throws Exception
  {
    Pager p = new Pager(g, pf.getImageableHeight() - FOOTER_SPACE);

    // For each group
    for (String group : groups)
    {
      layoutGroup(p, group);
    }

    // Finish
    p.close();
    return p;
  }

  //===========================================================
  /** Lay out a group */
  private void layoutGroup(Pager p, String group) throws Exception
  {
    // Ensure group name and all its values fit on one page
    ArrayList<Line> lines = new ArrayList<Line>();

    Line gLine = new Line(group, GROUP_FONT, GROUP_BEFORE, GROUP_AFTER);
    gLine.setRuleBefore(true);
    lines.add(gLine);
    Data.EntryMap em = data.get(group);
    Set<String> names = em.getMap().keySet();
    if (names.isEmpty())
    {
      // No data in group so print a blank line after the group name
      lines.add(p.empty);
    }
    else
    {
      // Prepare non blank lines for later transfer to page
      for (String name : names)
      {
        lines.add(new Line(name + SEPARATOR + em.get(name), TEXT_FONT, TEXT_BEFORE, TEXT_AFTER));
      }
    }
    // Transfer to pager
    p.addLines(lines, true);
  }

  //===========================================================
  /** Manages the forming of pages in print */
  private class Pager
  {
    ArrayList<Page> pages = new ArrayList<Page>();
    Page page = null;
    double pageHeight;
    Graphics2D g;
    Line empty = new Line("<empty>", TEXT_FONT, TEXT_BEFORE, TEXT_AFTER);

    Pager(Graphics2D g, double pageHeight)
    {
      page = new Page(g, pageHeight);
      this.pageHeight = pageHeight;
      this.g = g;
    }

    // Add a line, or throw if not possible because not a blank page
    void addLine(Line l) throws Exception
    {
      if (page == null)
      {
        throw new Exception("Attempt to add line to a closed document");
      }
      // Add line and start a new page if logn line won't fit
      if (!page.addLine(l))
      {
        newPage();
        if (!page.addLine(l))
        {
          throw new Exception("Failed to add line to an empty page!");
        }
      }
      System.out.println(">" + l.getText());
    }

    // Add line collection
    void addLines(ArrayList<Line> lines, boolean all) throws Exception
    {
      // Start new page if collection is going to be split
      if (all && !page.enoughSpace(lines))
      {
        newPage();
      }

      // Add to page
      for (Line l : lines)
      {
        addLine(l);
      }
    }

    // Close current page and start a new one
    void newPage()
    {
      if (page != null && !page.getLines().isEmpty())
      {
        // Add existing filled page
        pages.add(page);
      }
      // Make a fresh empty one
      page = new Page(g, pageHeight);
    }

    // Get page count
    int pages()
    {
      return pages.size();
    }

    // Get a completed page
    Page getPage(int n)
    {
      if (n >= pages())
      {
        return null;
      }
      return pages.get(n);
    }

    // Stop adding lines (At present a page may be partially filled)
    void close()
    {
      // Ensure last page added
      pages.add(page);

      // Prevent page being used further
      page = null;
    }

    // Return true if closed
    boolean isClosed()
    {
      return (page == null);
    }

    // Add an empty line
    void addBlankLine() throws Exception
    {
      addLine(empty);
    }

  }

  //===========================================================
  /** Manages a page in print */
  private class Page
  {
    Graphics2D g;
    double pageHeight;
    int drop = PAGE_TOP;
    ArrayList<Line> lines = new ArrayList<Line>();

    Page(Graphics2D g, double pageHeight)
    {
      this.pageHeight = pageHeight;
      this.g = g;
    }

    boolean addLine(Line l)
    {
      // Do we have space?
      int before = l.getSpaceBefore();
      int drop = l.getDrop(g);
      if ((before + drop) > spaceRemaining())
      {
        // No room
        return false;
      }
      lines.add(l);
      this.drop += (before + drop);
      return true;
    }

    boolean enoughSpace(ArrayList<Line> lines)
    {
      return (spaceRemaining() >= spaceRequired(lines));
    }

    int spaceRemaining()
    {
      return (int) (pageHeight - drop);
    }

    int spaceRequired(ArrayList<Line> lines)
    {
      int nReq = 0;
      for (Line l : lines)
      {
        nReq += l.getSpaceBefore() + l.getDrop(g);
      }
      return nReq;
    }

    ArrayList<Line> getLines()
    {
      return lines;
    }
  }

  //===========================================================
  /** Manages a line in print */
  private class Line
  {
    String text;
    Font font;
    int spaceBefore;
    int spaceAfter;
    boolean ruleBefore = false;

    Line(String line, Font font, int spaceBefore, int spaceAfter)
    {
      this.text = line;
      this.font = font;
      this.spaceBefore = spaceBefore;
      this.spaceAfter = spaceAfter;
    }

    String getText()
    {
      return text;
    }

    String getLeftText()
    {
      int n = text.indexOf(SEPARATOR);
      if (n < 0)
      {
        // Not group or name line
        return text;
      }
      return text.substring(0, n);
    }

    String getRightText()
    {
      int n = text.indexOf(SEPARATOR);
      if (n < 0)
      {
        // Not a name line
        return null;
      }
      return text.substring(n + SEPARATOR.length());
    }

    int getSpaceBefore()
    {
      return spaceBefore;
    }

    int getDrop(Graphics2D g)
    {
      return (g.getFontMetrics(font).getHeight() + spaceAfter);
    }

    Font getFont()
    {
      return font;
    }

    boolean getRuleBefore()
    {
      return ruleBefore;
    }

    void setRuleBefore(boolean rule)
    {
      this.ruleBefore = rule;
    }
  }
}
