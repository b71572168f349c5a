// Stand-in for the host application: the kind of model a container holds.
package com.spss.psapi.model;

public enum ModelType {
    CLASSIFICATION
}
