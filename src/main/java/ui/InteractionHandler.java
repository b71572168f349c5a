package ui;

import com.spss.psapi.extensions.common.ManagedSession;
import com.spss.psapi.extensions.ui.ExtensionObjectWindowHandle;
import com.spss.psapi.extensions.ui.NativeWindowHandle;
import com.spss.psapi.extensions.ui.spi.ActionHandler;
import com.spss.psapi.extensions.ui.spi.ExtensionObjectPanel;

/**
 * Receives actions from an extension object's context menu and passes them to that object's panel.
 */
public class InteractionHandler implements ActionHandler {

    /**
     * Handle a menu-driven action event from the object's context menu.
     * @param action ID of the menu item handled by this extension.
     * @param caller native window from which the action originated.
     * @param session information about the Statistics session.
     * @see ActionHandler#handleAction
     */
    public void handleAction(String action, NativeWindowHandle caller, ManagedSession session) {

        // Actions from any other kind of window are ignored.
        if( caller instanceof ExtensionObjectWindowHandle) {

            // Forward the request to our panel for processing.
            ExtensionObjectWindowHandle eowh = (ExtensionObjectWindowHandle)caller;
            // The panel is looked up by the id "model.panel", and the action is forwarded only
            // when that panel is a SampleInteractionPanel.
            ExtensionObjectPanel panel = eowh.getExtensionObjectPanel("model.panel");
            if (panel instanceof SampleInteractionPanel) {
                ((SampleInteractionPanel)panel).handleAction(action);
            }
        }
    }
}
