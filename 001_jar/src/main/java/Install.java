/*
 * A Swing installer window that copies a bundled archive resource into a temporary file at
 * startup, then lets the user pick a folder and unpacks the archive there. Control runs through
 * actionPerformed, which picks its branch from the first three letters of the clicked button's
 * label, so relabelling the two buttons moves the user through the steps: Choose, then Confirm,
 * then Finish or Cancel, or Close after a cancel. The installed list is shared by unpacking and
 * cancel, and cancel only registers each entry for deletion when the JVM exits. Every progress
 * line goes both to the text area and to standard output.
 */
import common.jar.ManifestReader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class Install extends JFrame implements ActionListener {
    /**
     * Size of the read buffer in streamToFile, also used as the output stream's buffer size.
     */
    private final static int BUFFER_LENGTH = 2048;

    /**
     * Set only when the chooser is approved, and the Confirm label appears only after that, so the
     * unpack branch finds it set.
     */
    private File destinationFolder = null;
    private JPanel buttons = new JPanel(new GridLayout(1, 2));
    private JButton left = new JButton();
    private JButton right = new JButton();
    private JTextArea display = new JTextArea();
    /**
     * Temporary copy of the bundled archive, which stays null when the resource is not found.
     */
    private File temp = null;
    /**
     * Number of lines appended so far plus one, used to grow the text area's row count.
     */
    private int lines = 1;
    /**
     * Files and folders written by the unpack branch, folders kept at the front, which cancel
     * walks to register deletions.
     */
    private ArrayList<File> installed = new ArrayList<File>();

    static private ManifestReader manifest = null;
 
    Install() {
        // The manifest is looked up relative to this class; a null URL leaves the reader empty, so
        // its lookups return null.
        manifest = new ManifestReader(getClass().getResource("META-INF/MANIFEST.MF"));

        JPanel all = new JPanel(new BorderLayout());
        all.setPreferredSize(new Dimension(420,560));
        
        setTitle("Installing ...");

        display.setEditable(false);
        display.setFont(display.getFont().deriveFont(Font.BOLD));
        display.setMargin(new Insets(10,10,10,10));
        setLayout(new BorderLayout(10, 10));

        addLineToDisplay("Installer 1.1");
        // The Description attribute of the manifest section named software names a resource whose
        // lines are shown; a missing section or attribute shows nothing.
        displayTextFile(manifest.getAttribute("software","Description"));

        // The buttons come first, so that a failed copy below can leave only Close.
        all.add(buttons, BorderLayout.SOUTH);
        
        left.setText("Choose installation folder ...");
        left.addActionListener(this);
        right.setText("Cancel");
        right.addActionListener(this);
        buttons.add(left);
        add(all);
        buttons.add(right);

        try {
            // The size is the scroll pane's, so that the display can grow with its lines.
            JScrollPane scroll = new JScrollPane(display);
            scroll.setPreferredSize(new Dimension(400,600));
            all.add(scroll, BorderLayout.CENTER);

            URL documentURL = getClass().getResource("software.zip");

            if (documentURL != null) {
                // Created in the working directory and removed when the JVM exits.
                temp = File.createTempFile("Install",".zip",new File(System.getProperty("user.dir")));
                temp.deleteOnExit();
                streamToFile(documentURL.openStream(),temp);
            }
        }
        catch (IOException ex) {
            addLineToDisplay("*** Error while copying installation package");
            addLineToDisplay("*** " + ex.getMessage(),true);
            // Nothing is installed yet, so cancel reports a cancellation, drops the left button
            // and turns the right one into Close.
            cancel();
        }
    }

    void addLineToDisplay(String s) {
        addLineToDisplay(s,false);
    }
    
    void addLineToDisplay(String s, boolean end) {
        System.out.println(s);
        // At least 10 rows, otherwise one per line; for example the twelfth call sets 12 rows.
        display.setRows(lines < 10 ? 10 : lines);
        display.append(s + "\n");
        // With end set the view jumps to the last line, otherwise back to the top so the first
        // lines stay visible.
        if (end) {
            display.setCaretPosition(display.getDocument().getLength());
        }
        else {
            display.setCaretPosition(0);
        }
        lines++;
    }

    void displayTextFile(String filename) {
        // A manifest without the description names no file.
        URL documentURL = (filename == null) ? null : getClass().getResource(filename);

        try {
            if (documentURL != null) {
                BufferedReader f = new BufferedReader(new InputStreamReader(documentURL.openStream()));

                while (f.ready()) {
                    addLineToDisplay(f.readLine());
                }
                f.close();
            }
        }
        catch (IOException ex) {
            addLineToDisplay("Error while trying to read " + filename + " - " + ex.getMessage());
        }
    }
    
    public void actionPerformed(ActionEvent e) {
        // Buttons are told apart by label: "Choose installation folder ..." gives CHO, "Cancel"
        // gives CAN, "Confirm" gives CON.
        String text = ((JButton)e.getSource()).getText().substring(0,3).toUpperCase();
       
        if (text.equals("CHO")) {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showDialog(this, "Install") == JFileChooser.APPROVE_OPTION) {
                destinationFolder = fc.getSelectedFile();
                addLineToDisplay("\nInstall to:");
                addLineToDisplay("   " + destinationFolder.getPath());
                // The new label sends the next left click to the unpack branch.
                left.setText("Confirm");
            }
        }
        else if (text.equals("CON")) {
            // The archive is closed also when unpacking fails.
            try (ZipFile zipfile = new ZipFile(temp)) {
                addLineToDisplay("Installing ...");
                Enumeration<? extends ZipEntry> entries = zipfile.entries();
                ZipEntry entry;
                int folders = 0;

                while (entries.hasMoreElements()) {
                    entry = entries.nextElement();

                    if (!entry.isDirectory()) {
                        // The entry name, which may hold subfolders, is resolved under the chosen
                        // folder.
                        File destFile = new File(destinationFolder,entry.getName());
                        // Parent folders are created here because an archive may list a file
                        // without listing its folders.
                        destFile.getParentFile().mkdirs();
                        addLineToDisplay("   " + entry.getName());
                    
                        streamToFile(zipfile.getInputStream(entry),destFile);
                        installed.add(destFile);
                    }
                    else {
                        // Directories go to the front, in the archive's order, and files to the
                        // end. Because deleteOnExit removes entries in reverse order of
                        // registration, files are deleted before their folders, and folders
                        // before the folders that the archive lists before them.
                        installed.add(folders++,new File(destinationFolder,entry.getName()));
                    }
                }
                // After success the left button uninstalls through cancel and the right one exits
                // with status 0.
                left.setText("Cancel");
                right.setText("Finish");
                addLineToDisplay("Installation complete");
            }
            catch (IOException ex) {
                addLineToDisplay("*** Error while unpacking");
                addLineToDisplay("***" + ex.getMessage(), true);
            }
        }
        else if (text.equals("CAN")) {
            cancel();
        }
        else if (text.equals("FIN") || text.equals("CLO")) {
            // CLO matches the Close label that cancel leaves on the right button.
            System.exit(0);
        }
    }

    void cancel() {
        // Delete files (and maybe directories if no longer called for )
        if (!installed.isEmpty()) {
            addLineToDisplay("\nUninstalling ...");
            for (File f : installed) {
                // Nothing is deleted now; each path is removed only when the JVM exits, and a
                // folder only if it is empty by then.
                f.deleteOnExit();
                addLineToDisplay("   " + f.getName() + " removed");
            }
            addLineToDisplay("Installation removed",true);
        }
        else {
            addLineToDisplay("Installation cancelled",true);
        }
        // Removing the left button leaves Close as the only action.
        buttons.remove(left);
        right.setText("Close");
    }

    /**
     * Copies the stream into the file in chunks of BUFFER_LENGTH bytes, overwriting the file, and
     * closes both streams, also when the copy fails.
     */
    void streamToFile(InputStream in, File file) throws IOException {
        byte data[] = new byte[BUFFER_LENGTH];
        int count = 0;
        try (BufferedInputStream source = new BufferedInputStream(in);
             BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(file), BUFFER_LENGTH)) {
            // read returns -1 at end of stream and may fill only part of the buffer, so just count
            // bytes are written.
            while ((count = source.read(data, 0, BUFFER_LENGTH)) != -1) {
                dest.write(data, 0, count);
            }
            dest.flush();
        }
    }

    public static void main(final String[] arguments) {
        EventQueue.invokeLater(new Runnable() {
                                                 public void run() {
                                                     final Install frame = new Install();
                                                     frame.addWindowListener(new WindowAdapter() {
                                                             // Closing the window runs cancel first, so anything
                                                             // already unpacked is registered for removal before
                                                             // the exit with status 1.
                                                             public void windowClosing(WindowEvent e) {
                                                                 frame.cancel();
                                                                 System.exit(1);
                                                             }
                                                         });
                                                     // The window listener alone decides what closing
                                                     // does.
                                                     frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                                                     frame.pack();
                                                     centre(frame);
                                                     frame.setVisible(true);
                                                 }
                                             });
    }

    static void centre(JFrame f) {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // Halves the free space on each axis; for example a 1920 wide screen and a 440 wide frame
        // give x = 740.
        f.setLocation((int)Math.floor((d.getWidth() - f.getWidth())/2),(int)Math.floor((d.getHeight() - f.getHeight())/2));
    }
}
