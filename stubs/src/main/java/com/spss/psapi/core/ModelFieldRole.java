// Stand-in for the host application: the role a model output column plays.
package com.spss.psapi.core;

public enum ModelFieldRole {
    PREDICTED_VALUE, PROBABILITY
}
