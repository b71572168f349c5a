// Stand-in host's launcher: does the host application's part for the plug-in. It opens the
// window of an interactive output on a server folder, with both panels and the menu action.
package host;

import com.spss.psapi.extensions.common.ExtensionInteractor;
import com.spss.psapi.extensions.common.ManagedSession;
import com.spss.psapi.extensions.ui.ExtensionObjectWindowHandle;
import com.spss.psapi.transform.InteractiveOutput;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;

import ui.GenericInteractionPanel;
import ui.InteractionHandler;
import ui.SampleInteractionPanel;

public class Host {

    /** @param args the server's folder, created if missing. */
    public static void main(String[] args) {
        final File folder = new File(args[0]);
        folder.mkdirs();
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                JFrame frame = open(folder).getWindow();
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setVisible(true);
            }
        });
    }

    /** Joins the panels and the action handler to a new window, not yet shown, on the server's folder. */
    public static ExtensionObjectWindowHandle open(File folder) {
        final ManagedSession session = new ManagedSession();
        JFrame frame = new JFrame("Interactive Output");
        final ExtensionObjectWindowHandle handle =
            new ExtensionObjectWindowHandle(frame, new InteractiveOutput(new ExtensionInteractor(folder)));

        Action generateModel = new AbstractAction("Generate Model") {
            @Override
            public void actionPerformed(ActionEvent e) {
                new InteractionHandler().handleAction("generateModel", handle, session);
            }
        };
        handle.addExtensionAction("generateModel", generateModel);
        JMenu menu = new JMenu("Model");
        menu.add(generateModel);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        frame.setJMenuBar(menuBar);

        GenericInteractionPanel genericPanel = new GenericInteractionPanel();
        SampleInteractionPanel samplePanel = new SampleInteractionPanel();
        handle.addExtensionObjectPanel("model.panel", samplePanel);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Interaction", genericPanel.getUIComponent());
        tabs.addTab("Build Tasks", samplePanel.getUIComponent());
        frame.add(tabs);
        genericPanel.initPanel("generic.panel", handle, session);
        samplePanel.initPanel("model.panel", handle, session);
        frame.pack();
        return handle;
    }
}
