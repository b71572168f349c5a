// Stand-in for the host application: a model output object of the session; it keeps what it was made from.
package com.spss.psapi.transform;

import com.spss.psapi.core.ModelContainer;

public class ModelOutput {

    private final String extensionId;
    private final String objectType;
    private final String name;
    private final ModelContainer container;
    private final Object settings;

    public ModelOutput(String extensionId, String objectType, String name, ModelContainer container, Object settings) {
        this.extensionId = extensionId;
        this.objectType = objectType;
        this.name = name;
        this.container = container;
        this.settings = settings;
    }

    @Override
    public String toString() {
        return name + ": " + container;
    }
}
