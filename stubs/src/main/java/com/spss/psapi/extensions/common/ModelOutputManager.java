// Stand-in for the host application: the session's model outputs.
package com.spss.psapi.extensions.common;

import com.spss.psapi.transform.ModelOutput;

import java.util.ArrayList;
import java.util.List;

public class ModelOutputManager {

    private final List<ModelOutput> modelOutputs = new ArrayList<ModelOutput>();

    /** Keeps the output and prints a line naming the model, its model type and its columns. */
    public void addModelOutput(ModelOutput output, Object owner) {
        modelOutputs.add(output);
        System.out.println("model output " + output);
    }
}
