// Stand-in for the host application: a built model with its columns; it keeps what it was made from.
package com.spss.psapi.core;

import com.spss.psapi.data.Column;
import com.spss.psapi.model.ModelType;

import java.util.Arrays;

public class ModelContainer {

    private final String typeId;
    private final String name;
    private final String text;
    private final Column[] inputs;
    private final Column[] outputs;
    private final ModelType modelType;

    public ModelContainer(String typeId, String name, String text, Column[] inputs, Column[] outputs, ModelType modelType) {
        this.typeId = typeId;
        this.name = name;
        this.text = text;
        this.inputs = inputs;
        this.outputs = outputs;
        this.modelType = modelType;
    }

    @Override
    public String toString() {
        return modelType + " model, inputs " + Arrays.toString(inputs) + ", outputs " + Arrays.toString(outputs);
    }
}
