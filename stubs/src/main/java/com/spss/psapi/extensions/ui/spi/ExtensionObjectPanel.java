// Stand-in for the host application: a panel that the host shows in an extension object's window.
package com.spss.psapi.extensions.ui.spi;

import com.spss.psapi.extensions.common.ManagedSession;
import com.spss.psapi.extensions.ui.ExtensionObjectWindowHandle;

import javax.swing.JComponent;

public interface ExtensionObjectPanel {

    void initPanel(String panelId, ExtensionObjectWindowHandle windowHandle, ManagedSession session);

    void disposePanel();

    JComponent getUIComponent();

    boolean isPrintable();

    JComponent getPrintableComponent();

    Object getHelpReference();

    void controlValuesApplied();

    void controlValuesReset();

    void extensionObjectChanged();
}
