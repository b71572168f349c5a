// Stand-in for the host application: handles the menu actions that a plug-in contributes.
package com.spss.psapi.extensions.ui.spi;

import com.spss.psapi.extensions.common.ManagedSession;
import com.spss.psapi.extensions.ui.NativeWindowHandle;

public interface ActionHandler {

    void handleAction(String action, NativeWindowHandle caller, ManagedSession session);
}
