// Stand-in for the host application: the window that shows an extension object's panels.
package com.spss.psapi.extensions.ui;

import com.spss.psapi.extensions.ui.spi.ExtensionObjectPanel;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JFrame;

public class ExtensionObjectWindowHandle extends NativeWindowHandle {

    private final JFrame window;
    private final Object extensionObject;
    private final Map<String, Action> actions = new HashMap<String, Action>();
    private final Map<String, ExtensionObjectPanel> panels = new HashMap<String, ExtensionObjectPanel>();

    public ExtensionObjectWindowHandle(JFrame window, Object extensionObject) {
        this.window = window;
        this.extensionObject = extensionObject;
    }

    public JFrame getWindow() {
        return window;
    }

    public Object getExtensionObject() {
        return extensionObject;
    }

    public void addExtensionAction(String id, Action action) {
        actions.put(id, action);
    }

    public Action getExtensionAction(String id) {
        return actions.get(id);
    }

    public void addExtensionObjectPanel(String id, ExtensionObjectPanel panel) {
        panels.put(id, panel);
    }

    public ExtensionObjectPanel getExtensionObjectPanel(String id) {
        return panels.get(id);
    }
}
