/*
 * Test helpers that act as a user on Swing windows from a background pool thread, so a test can
 * start the action that shows a window and then wait on the returned Future. Each helper polls
 * Window.getWindows every 50 ms, up to 600 times, acts through invokeAndWait on the event thread,
 * and returns what it found. On timeout closeNextMessage yields null and chooseInNextFileChooser
 * yields false. StatusDialog windows are left alone, so a progress dialog is never taken for the
 * message being waited on.
 */
package com.norletor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.norletor.util.gui.StatusDialog;

/**
 * Waits in the background for the next message dialog, records its title and message, and closes
 * it, as a user would.
 */
public class DialogCloser {
    /**
     * A cached pool makes threads on demand, so a message closer and a chooser helper can wait at
     * the same time.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    /** The result holds {title, message}. */
    public static Future<String[]> closeNextMessage() {
        return POOL.submit(new Callable<String[]>() {
            public String[] call() throws Exception {
                // 600 polls of 50 ms come to about 30 seconds, the same limit the tests give
                // Future.get.
                for (int i = 0; i < 600; i++) {
                    for (Window w : Window.getWindows()) {
                        // getWindows also lists hidden and disposed windows, so only showing
                        // dialogs count.
                        if (w instanceof JDialog && !(w instanceof StatusDialog) && w.isShowing()) {
                            final JDialog dialog = (JDialog) w;
                            JOptionPane pane = find(dialog.getContentPane(), JOptionPane.class);
                            // Read before dispose; String.valueOf turns a non-String message into
                            // its text, and a dialog with no JOptionPane gives a null message.
                            String[] seen = {dialog.getTitle(), pane == null ? null : String.valueOf(pane.getMessage())};
                            // invokeAndWait makes sure the dialog is gone before the Future
                            // completes.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    dialog.dispose();
                                }
                            });
                            return seen;
                        }
                    }
                    Thread.sleep(50);
                }
                return null;
            }
        });
    }

    /**
     * Depth-first search of the component tree, returning the first match in pre-order, or null
     * when none.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Waits for the next file chooser and approves the file in it, as a user would. */
    public static Future<Boolean> chooseInNextFileChooser(final java.io.File file) {
        return POOL.submit(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (int i = 0; i < 600; i++) {
                    for (Window w : Window.getWindows()) {
                        // Any showing window that holds a JFileChooser counts, not only JDialogs.
                        final JFileChooser chooser = w.isShowing() ? find((Container) w, JFileChooser.class) : null;
                        if (chooser != null) {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    // approveSelection closes the chooser as the Approve button
                                    // would; the file need not exist yet, which a Save As needs.
                                    chooser.setSelectedFile(file);
                                    chooser.approveSelection();
                                }
                            });
                            return true;
                        }
                    }
                    Thread.sleep(50);
                }
                return false;
            }
        });
    }

    /** True when no StatusDialog is showing. */
    public static boolean noStatusDialogShowing() {
        // A snapshot check with no waiting.
        for (Window w : Window.getWindows())
            if (w instanceof StatusDialog && w.isShowing())
                return false;
        return true;
    }
}
