// Stand-in for the host application: what a model output column holds; it keeps what it was made from.
package com.spss.psapi.data;

import com.spss.psapi.core.ModelFieldRole;

public class ModelOutputMetadata {

    private final ModelFieldRole role;
    private final String targetName;
    private final Object[] details;

    ModelOutputMetadata(ModelFieldRole role, String targetName, Object[] details) {
        this.role = role;
        this.targetName = targetName;
        this.details = details;
    }
}
