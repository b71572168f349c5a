// Stand-in for the host application: makes model containers and model outputs.
package com.spss.psapi.extensions.common;

import com.spss.psapi.core.ModelContainer;
import com.spss.psapi.core.ObjectCreationException;
import com.spss.psapi.data.Column;
import com.spss.psapi.model.ModelType;
import com.spss.psapi.transform.ModelOutput;

public class SessionObjectFactory {

    public ModelContainer createModelContainer(String typeId, String name, String text, Column[] inputs, Column[] outputs,
            ModelType modelType) {
        return new ModelContainer(typeId, name, text, inputs, outputs, modelType);
    }

    public ModelOutput createExtensionModelOutput(String extensionId, String objectType, String name, ModelContainer container,
            Object settings) throws ObjectCreationException {
        return new ModelOutput(extensionId, objectType, name, container, settings);
    }
}
