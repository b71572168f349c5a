// Stand-in for the host application: a column definition; it keeps what it was made from.
package com.spss.psapi.data;

public class Column {

    private final String name;
    final String label;
    final StorageType storageType;
    /** The set's values, or the range's lower and upper bounds. */
    final Object[] values;
    private final ModelOutputMetadata metadata;

    Column(String name, String label, StorageType storageType, Object[] values, ModelOutputMetadata metadata) {
        this.name = name;
        this.label = label;
        this.storageType = storageType;
        this.values = values;
        this.metadata = metadata;
    }

    public String getColumnName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
