// Stand-in for the host application: the interactive output object whose window shows the panels.
package com.spss.psapi.transform;

import com.spss.psapi.extensions.common.ExtensionInteractor;

public class InteractiveOutput {

    private final ExtensionInteractor interactor;

    public InteractiveOutput(ExtensionInteractor interactor) {
        this.interactor = interactor;
    }

    public ExtensionInteractor getInteractor() {
        return interactor;
    }
}
