/*
 * Each test opens a fresh host window on a temporary server folder that holds one model text. It
 * then works the interaction and build-task panels as a user would, by typing into fields,
 * clicking buttons, answering file dialogs and choosing the menu action. It checks the history
 * list, the message area, the task table and the printed model output. Every Swing access goes
 * through onEdt, and waitFor polls for effects that arrive later from the task thread or the
 * transfers. The handle and interactor are set per test, and the After method disposes of every
 * window so no dialog or frame outlives its test.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.spss.psapi.extensions.common.ExtensionInteractor;
import com.spss.psapi.extensions.ui.ExtensionObjectWindowHandle;
import com.spss.psapi.transform.InteractiveOutput;

import host.Host;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the panels as a user does, in the window that the launcher joins them to. */
public class InteractionPanelsTest {

    /**
     * The model text stored as model1.txt, which the first build task reads; its first value,
     * 0.85, is what the task table shows in its third column once the build succeeds.
     */
    private static final String MODEL = "0.85\n3\nclass\n0:2\nyes\nno\nage\n1:3\n20\n30\n40\ncolour\n0:2\nred\nblue\n";

    /**
     * JUnit gives each test a new folder and deletes it afterwards, so server files never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File server;
    /**
     * The window that Host.open built for this test; all component lookups start from its frame.
     */
    private ExtensionObjectWindowHandle handle;
    /**
     * The interactor behind the window's InteractiveOutput, which tests use to listen for messages
     * and to broadcast their own.
     */
    private ExtensionInteractor interactor;

    @Before
    public void openWindow() throws Exception {
        server = temp.newFolder("server");
        write(new File(server, "model1.txt"), MODEL);
        // Host.open creates Swing components, so it runs on the event dispatch thread.
        handle = onEdt(() -> Host.open(server));
        // The cast holds because Host.open always passes an InteractiveOutput as the extension
        // object.
        interactor = ((InteractiveOutput) handle.getExtensionObject()).getInteractor();
    }

    @After
    public void closeWindows() throws Exception {
        // This covers every window in the JVM, including any dialog a failed test left open.
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
    }

    // *** What a user does ***

    @Test
    public void submitAddsRequestAndReplyToHistory() throws Exception {
        type(0, "start");
        click("Submit");
        // The reply is "1" because the interactor's task counter starts at zero and the first
        // "start" takes id 1.
        assertEquals(Arrays.asList("request start", "reply 1"), onEdt(this::history));
    }

    @Test
    public void sendStoresTheChosenFileOnTheServer() throws Exception {
        File local = temp.newFile("local.txt");
        write(local, "sent");
        type(1, "copy.txt");
        click("Send...");
        choose(local);
        // The transfer's history entry appears only after the chooser is answered, so the test
        // polls instead of reading at once.
        waitFor(() -> !history().isEmpty());
        assertEquals(Arrays.asList("send " + local.getAbsolutePath() + " \u2192 copy.txt"), onEdt(this::history));
        assertEquals("sent", read(new File(server, "copy.txt")));
    }

    @Test
    public void receiveSavesTheServersFileLocally() throws Exception {
        write(new File(server, "data.txt"), "served");
        // The local file does not exist yet; receiving creates it.
        File local = new File(temp.getRoot(), "got.txt");
        type(1, "data.txt");
        click("Receive...");
        choose(local);
        waitFor(() -> !history().isEmpty());
        assertEquals(Arrays.asList("receive " + local.getAbsolutePath() + " \u2190 data.txt"), onEdt(this::history));
        assertEquals("served", read(local));
    }

    @Test
    public void messagesAppearAndAreHeldWhileARequestRuns() throws Exception {
        List<Integer> historyWhenStarted = new ArrayList<>();
        interactor.addMessageListener(message -> {
            if (message.endsWith(";started")) {
                // The listener runs on the broadcasting thread and records how many history
                // entries exist when the start message is delivered.
                historyWhenStarted.add(history().size());
            }
        });
        type(0, "start");
        click("Submit");
        // "finished" is the last of the stub's four task steps, so once it appears all five
        // messages are in the area, about one second after the click.
        waitFor(() -> find(handle.getWindow(), JTextArea.class, null).getText().contains("finished"));
        assertEquals("Task:1;started\nTask:1;progress:25\nTask:1;progress:50\nTask:1;progress:75\nTask:1;finished\n",
            onEdt(() -> find(handle.getWindow(), JTextArea.class, null).getText()));
        // The task announced its start during the request, but the message came after the reply.
        assertEquals(Arrays.asList(2), historyWhenStarted);
    }

    @Test
    public void buildTaskGoesThroughProgressToItsModel() throws Exception {
        List<Object> statuses = new ArrayList<>();
        onEdt(() -> {
            // The listener records the status column (index 1) of each changed row, giving one
            // value per table update in the order they happen.
            table().getModel().addTableModelListener(e -> statuses.add(table().getValueAt(e.getFirstRow(), 1)));
            return null;
        });
        click("Start Build Task");
        waitFor(() -> statuses.contains("ok"));
        assertEquals(Arrays.asList("0%", "25%", "50%", "75%", "100%", "ok"), statuses);
        assertEquals(0.85, onEdt(() -> table().getValueAt(0, 2)));
    }

    @Test
    public void generateModelAddsTheSelectedTasksModel() throws Exception {
        // The first item of the first menu is the "Generate Model" action that Host.open adds.
        JMenuItem generate = handle.getWindow().getJMenuBar().getMenu(0).getItem(0);
        click("Start Build Task");
        waitFor(() -> "ok".equals(table().getValueAt(0, 1)));
        // A start broadcast with no matching request adds a second row, for task 9, which has no
        // model.
        interactor.broadcast("Task:9;started");
        waitFor(() -> table().getRowCount() == 2);
        // With no row selected, the action stays disabled.
        assertFalse(onEdt(generate::isEnabled));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The stub ModelOutputManager prints each added output to System.out, so standard output
        // is captured with auto-flush.
        System.setOut(new PrintStream(printed, true));
        try {
            // Selection and clicks run in one EDT call, so each click sees the selection set just
            // before it.
            onEdt(() -> {
                table().setRowSelectionInterval(1, 1);
                generate.doClick();
                assertEquals("a task with no model adds none", "", printed.toString());
                table().setRowSelectionInterval(0, 0);
                generate.doClick();
                table().clearSelection();
                return null;
            });
        } finally {
            // Restoring the stream in finally keeps later tests printing normally, even if an
            // assertion fails.
            System.setOut(out);
        }
        // The expected line is "model output " followed by the name, then the container's model
        // type, inputs and outputs.
        assertEquals("model output model_1: CLASSIFICATION model, inputs [age, colour], outputs [$I-class, $IP-class]",
            printed.toString().trim());
        assertFalse(onEdt(generate::isEnabled));
    }

    // *** Messages, model texts and failures ***

    @Test
    public void taskMessagesWithoutATaskRowAreIgnored() throws Exception {
        // Only the first message adds a row. The second has another prefix, the third lacks the
        // semicolon, and the last two name task 2, which has no row.
        interactor.broadcast("Task:1;started");
        interactor.broadcast("Note:1;started");
        interactor.broadcast("Task:1progress:50");
        interactor.broadcast("Task:2;progress:50");
        interactor.broadcast("Task:2;finished");
        assertEquals(1, (int) onEdt(() -> table().getRowCount()));
        assertEquals("0%", onEdt(() -> table().getValueAt(0, 1)));
    }

    @Test
    public void unreadableModelTextsFailTheirTask() throws Exception {
        // One bad or missing text is used for each of the ids 1 to 3 that the three starts
        // receive: model1.txt is removed and the other two are written unreadable.
        new File(server, "model1.txt").delete();
        write(new File(server, "model2.txt"), "0.5\n2\nclass\nx:1\nyes\nage\n1:1\n20\n");
        write(new File(server, "model3.txt"), "0.5\n3\nclass\n0:1\nyes\n");
        for (int id = 1; id <= 3; id++) {
            click("Start Build Task");
            // Each failure opens an exception dialog that must be closed before the next start.
            assertTrue(closeExceptionDialog().startsWith("Task (" + id + ") failed"));
            // Rows are added in start order, so task id n sits in row n-1.
            int row = id - 1;
            assertEquals("failed", onEdt(() -> table().getValueAt(row, 1)));
        }
    }

    @Test
    public void unknownRequestOrMissingServerFileGivesAFailEntry() throws Exception {
        // The interactor throws for any request other than "start".
        type(0, "bogus");
        click("Submit");
        assertTrue(closeExceptionDialog().startsWith("Request failed."));
        File local = new File(temp.getRoot(), "none.txt");
        type(1, "missing.txt");
        click("Receive...");
        choose(local);
        // getContent throws because missing.txt is not a file in the server folder.
        assertTrue(closeExceptionDialog().startsWith("Transfer from server failed."));
        assertEquals(Arrays.asList("fail bogus", "fail " + local.getAbsolutePath() + " \u2190 missing.txt"),
            onEdt(this::history));
    }

    @Test
    public void emptyRequestOrFileNameDoesNothing() throws Exception {
        // All the fields start empty, so none of these clicks starts a request or opens a chooser.
        click("Submit");
        click("Send...");
        click("Receive...");
        assertTrue(onEdt(() -> history().isEmpty()));
        assertNull(onEdt(this::openDialog));
    }

    // *** How a user works the window ***

    private void type(int field, String text) throws Exception {
        onEdt(() -> {
            // Fields are counted in depth-first order; the tests use index 0 for the request and
            // index 1 for the server file name.
            findAll(handle.getWindow(), JTextField.class).get(field).setText(text);
            return null;
        });
    }

    /** Answers the file dialog with the given file. */
    private void choose(File file) throws Exception {
        // The wait happens off the EDT, because the chooser opens only after the queued click
        // runs.
        JDialog dialog = dialog();
        onEdt(() -> {
            JFileChooser chooser = find(dialog, JFileChooser.class, null);
            chooser.setSelectedFile(file);
            // Approving closes the chooser as though the user pressed its approve button, and the
            // panel then goes on with the chosen file.
            chooser.approveSelection();
            return null;
        });
    }

    /** Closes the exception dialog and returns its text. */
    private String closeExceptionDialog() throws Exception {
        JDialog dialog = dialog();
        return onEdt(() -> {
            assertEquals("Exception", dialog.getTitle());
            dialog.dispose();
            // The text area can still be read after dispose, because the components remain in the
            // disposed dialog.
            return find(dialog, JTextArea.class, null).getText();
        });
    }

    private JDialog dialog() throws Exception {
        // waitFor returns no value, so the dialog is looked up a second time once it is known to
        // be showing.
        waitFor(() -> openDialog() != null);
        return onEdt(this::openDialog);
    }

    /** A dialog showing over this test's window; dialogs of earlier tests' windows are passed over. */
    private JDialog openDialog() {
        for (Window window : Window.getWindows()) {
            // The owner check ignores dialogs belonging to other frames, even while they are still
            // showing.
            if (window instanceof JDialog && window.isShowing() && window.getOwner() == handle.getWindow()) {
                return (JDialog) window;
            }
        }
        return null;
    }

    /** The history entries as shown: each icon's name, then the text. */
    private List<String> history() {
        JList list = find(handle.getWindow(), JList.class, null);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            // Each element is rendered through the list's own renderer, giving the icon and text
            // the user sees.
            JLabel label = (JLabel) list.getCellRenderer()
                .getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false);
            String icon = ((ImageIcon) label.getIcon()).getDescription();
            // For example, an icon description ending in "/request.gif" with the text "start"
            // gives "request start".
            entries.add(icon.substring(icon.lastIndexOf('/') + 1).replace(".gif", " ") + label.getText());
        }
        return entries;
    }

    /** Clicks a button without waiting for a dialog that it opens to close. */
    private void click(String text) throws Exception {
        // invokeLater keeps the caller free when the button opens a modal dialog. The empty onEdt
        // call then waits until the click has run, or until the dialog's loop is dispatching later
        // events.
        EventQueue.invokeLater(() -> find(handle.getWindow(), AbstractButton.class, text).doClick());
        onEdt(() -> null);
    }

    private JTable table() {
        return find(handle.getWindow(), JTable.class, null);
    }

    private static <T extends Component> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The search is depth-first, so the results follow the component tree's order.
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(findAll((Container) child, type));
            }
        }
        return found;
    }

    private static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (T found : findAll(root, type)) {
            // A non-null text is compared only as button text, so callers pass null for every
            // other type.
            if (text == null || text.equals(((AbstractButton) found).getText())) {
                return found;
            }
        }
        return null;
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        // Wrapping the call in a FutureTask carries its result, and any failure or assertion
        // error, back to the calling thread through get().
        FutureTask<T> task = new FutureTask<>(call);
        EventQueue.invokeAndWait(task);
        return task.get();
    }

    /** Polls a condition on the event dispatch thread for up to ten seconds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds from now, and the condition is checked every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep happens off the EDT, so the events being waited for can still run.
            Thread.sleep(20);
        }
    }

    private static String read(File file) throws Exception {
        // Files are read and written as UTF-8 on both sides.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
