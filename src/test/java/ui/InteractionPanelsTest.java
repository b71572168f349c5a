package ui;

import static org.junit.Assert.assertEquals;

import com.spss.psapi.extensions.common.ExtensionInteractor;
import com.spss.psapi.extensions.ui.ExtensionObjectWindowHandle;
import com.spss.psapi.transform.InteractiveOutput;

import host.Host;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the panels as a user does, in the window that the launcher joins them to. */
public class InteractionPanelsTest {

    private static final String MODEL = "0.85\n3\nclass\n0:2\nyes\nno\nage\n1:3\n20\n30\n40\ncolour\n0:2\nred\nblue\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File server;
    private ExtensionObjectWindowHandle handle;
    private ExtensionInteractor interactor;

    @Before
    public void openWindow() throws Exception {
        server = temp.newFolder("server");
        write(new File(server, "model1.txt"), MODEL);
        handle = onEdt(() -> Host.open(server));
        interactor = ((InteractiveOutput) handle.getExtensionObject()).getInteractor();
    }

    @After
    public void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
    }

    @Test
    public void buildTaskGoesThroughProgressToItsModel() throws Exception {
        List<Object> statuses = new ArrayList<>();
        onEdt(() -> {
            table().getModel().addTableModelListener(e -> statuses.add(table().getValueAt(e.getFirstRow(), 1)));
            return null;
        });
        click("Start Build Task");
        waitFor(() -> statuses.contains("ok"));
        assertEquals(Arrays.asList("0%", "25%", "50%", "75%", "100%", "ok"), statuses);
        assertEquals(0.85, onEdt(() -> table().getValueAt(0, 2)));
    }

    // *** How a user works the window ***

    /** Clicks a button without waiting for a dialog that it opens to close. */
    private void click(String text) throws Exception {
        EventQueue.invokeLater(() -> find(handle.getWindow(), AbstractButton.class, text).doClick());
        onEdt(() -> null);
    }

    private JTable table() {
        return find(handle.getWindow(), JTable.class, null);
    }

    private static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        EventQueue.invokeAndWait(task);
        return task.get();
    }

    /** Polls a condition on the event dispatch thread for up to ten seconds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
