/*
 * The tests call start or run. run queues the action on the event thread with invokeLater, so the
 * test thread stays free while a modal dialog blocks the action. The test thread then answers
 * dialogs in order: it polls for a showing JDialog not yet in seen and queues each answer on the
 * event thread. Until the action ends, any further new dialog is disposed of and recorded as a
 * failure. Throwables from the event thread are collected in failure and rethrown when run ends.
 * press records each answered dialog's message in messages.
 */
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

/**
 * Drives SecureData as a user does: starts it through its main, runs a menu action on the event
 * thread and answers, in turn, the modal dialogs that it shows.
 */
class Gui {
    /**
     * The limit, in milliseconds, for each wait on the program: 30 seconds.
     */
    static final long TIMEOUT = 30000;

    /** The messages of the option panes answered so far, the latest last. */
    static final List<String> messages = new ArrayList<String>();

    /**
     * An identity set of the dialogs already answered or disposed of, so each dialog is handled
     * once; it is never cleared.
     */
    private static final Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());
    /**
     * compareAndSet keeps only the first failure until run reads and resets it.
     */
    private static final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();

    /** Starts SecureData with a properties file of these keys and values. */
    @SafeVarargs
    static void start(Properties properties, Consumer<JDialog>... answers) throws Exception {
        // The properties go to a temporary XML file that is deleted on exit; its path is main's
        // only argument.
        File file = File.createTempFile("SecureData", ".xml");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.storeToXML(out, null);
        }
        SecureData.main(new String[] { file.getPath() });
        // Dialogs shown during the start, such as a pass phrase request, are answered before the
        // wait for the window.
        answer(answers);
        long end = System.currentTimeMillis() + TIMEOUT;
        while (SecureData.window == null || !SecureData.window.isShowing()) {
            if (System.currentTimeMillis() > end) {
                fail("SecureData did not start");
            }
            Thread.sleep(20);
        }
        EventQueue.invokeAndWait(() -> { });
    }

    /** Properties that the program itself writes, with the last data file named. */
    static Properties properties(String lastData) {
        Properties properties = new Properties();
        properties.setProperty(SecureData.LAST_DATA_KEY, lastData);
        properties.setProperty(SecureData.IDLE_TIME_KEY, "5");
        return properties;
    }

    /** Runs the action on the event thread, answers its dialogs and waits for its end. */
    @SafeVarargs
    static void run(Runnable action, Consumer<JDialog>... answers) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // invokeLater rather than invokeAndWait keeps the test thread free to answer the modal
        // dialogs that the action waits on.
        EventQueue.invokeLater(() -> {
            try {
                action.run();
            }
            catch (Throwable t) {
                failure.compareAndSet(null, t);
            }
            finally {
                done.set(true);
            }
        });
        answer(answers);
        long end = System.currentTimeMillis() + TIMEOUT;
        // The answers are already queued, so any dialog that appears now was not expected: it is
        // closed and recorded.
        while (!done.get()) {
            JDialog dialog = unseen();
            if (dialog != null) {
                seen.add(dialog);
                EventQueue.invokeLater(dialog::dispose);
                failure.compareAndSet(null, new AssertionError("unexpected dialog: " + message(dialog)));
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
        // Lets events queued by the action finish before any failure is rethrown.
        EventQueue.invokeAndWait(() -> { });
        Throwable t = failure.getAndSet(null);
        if (t != null) {
            throw new AssertionError(t);
        }
    }

    /** Runs a menu item of the frame as a click on it does. */
    @SafeVarargs
    static void click(String item, Consumer<JDialog>... answers) throws Exception {
        run(item(item)::doClick, answers);
    }

    @SafeVarargs
    static void answer(Consumer<JDialog>... answers) throws Exception {
        // Each answer waits for the next dialog not yet handled. The dialog goes into seen before
        // its answer is queued, so it cannot be matched again while that answer is pending.
        for (Consumer<JDialog> answer : answers) {
            long end = System.currentTimeMillis() + TIMEOUT;
            JDialog dialog;
            while ((dialog = unseen()) == null) {
                if (System.currentTimeMillis() > end) {
                    fail("no dialog shown");
                }
                Thread.sleep(20);
            }
            seen.add(dialog);
            final JDialog shown = dialog;
            EventQueue.invokeLater(() -> answer.accept(shown));
        }
    }

    /** Types the texts into the dialog's text fields in turn, then presses the button. */
    static Consumer<JDialog> press(String button, String... texts) {
        return dialog -> {
            int next = 0;
            for (Component c : components(dialog)) {
                // Texts fill the editable text components in tree order; read-only ones are
                // skipped, and fields beyond the texts given are left alone.
                if (c instanceof JTextComponent && ((JTextComponent) c).isEditable() && next < texts.length) {
                    ((JTextComponent) c).setText(texts[next++]);
                }
            }
            // The message is recorded before the button is pressed, so lastMessage returns the
            // text the user answered.
            messages.add(message(dialog));
            for (Component c : components(dialog)) {
                if (c instanceof AbstractButton && button.equals(((AbstractButton) c).getText())) {
                    ((AbstractButton) c).doClick();
                    return;
                }
            }
            // With no such button, the dialog is closed and a failure recorded, so run neither
            // hangs nor passes.
            dialog.dispose();
            failure.compareAndSet(null, new AssertionError("no button " + button + " in " + message(dialog)));
        };
    }

    /** Chooses the file in a file chooser dialog. */
    static Consumer<JDialog> choose(File file) {
        return dialog -> {
            for (Component c : components(dialog)) {
                if (c instanceof JFileChooser) {
                    ((JFileChooser) c).setSelectedFile(file);
                    ((JFileChooser) c).approveSelection();
                }
            }
        };
    }

    /** The answers, then Cancel in the page and print dialogs where a printer shows them. */
    @SafeVarargs
    static Consumer<JDialog>[] cancelPrinting(Consumer<JDialog>... first) {
        List<Consumer<JDialog>> answers = new ArrayList<Consumer<JDialog>>(Arrays.asList(first));
        // Two Cancel answers, one for the page dialog and one for the print dialog, are added only
        // when a default print service exists. toArray(first) keeps the runtime array type that
        // the varargs parameter needs.
        if (PrintServiceLookup.lookupDefaultPrintService() != null) {
            answers.add(press("Cancel"));
            answers.add(press("Cancel"));
        }
        return answers.toArray(first);
    }

    static String lastMessage() {
        // With no recorded messages, this throws IndexOutOfBoundsException.
        return messages.get(messages.size() - 1);
    }

    static JMenuItem item(String text) {
        // Only the top-level items of each menu are searched, and every component of the menu bar
        // is cast to JMenu.
        for (Component menu : SecureData.window.getJMenuBar().getComponents()) {
            for (Component item : ((JMenu) menu).getMenuComponents()) {
                if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) {
                    return (JMenuItem) item;
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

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

    /**
     * Returns the first showing JDialog not yet handled, in getWindows order, or null if there is
     * none.
     */
    private static JDialog unseen() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && !seen.contains(w)) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /**
     * Falls back to the dialog's title when no option pane holds a message.
     */
    private static String message(JDialog dialog) {
        for (Component c : components(dialog)) {
            if (c instanceof JOptionPane) {
                return String.valueOf(((JOptionPane) c).getMessage());
            }
        }
        return dialog.getTitle();
    }
}
