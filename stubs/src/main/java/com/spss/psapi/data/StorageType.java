// Stand-in for the host application: how a column's values are stored.
package com.spss.psapi.data;

public enum StorageType {
    INTEGER, REAL, STRING
}
