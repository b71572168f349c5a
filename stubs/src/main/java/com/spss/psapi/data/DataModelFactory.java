// Stand-in for the host application: makes column definitions.
package com.spss.psapi.data;

import com.spss.psapi.core.ModelFieldRole;

public class DataModelFactory {

    public Column createSetColumn(String name, String label, StorageType storageType, Object[] values) {
        return new Column(name, label, storageType, values, null);
    }

    public Column createRangeColumn(String name, String label, StorageType storageType, Object lower, Object upper)
            throws DataModelException {
        return new Column(name, label, storageType, new Object[]{lower, upper}, null);
    }

    public ModelOutputMetadata createModelOutputMetadata(ModelFieldRole role, String targetName, Object value,
            Object probability, Object label) throws DataModelException {
        return new ModelOutputMetadata(role, targetName, new Object[]{value, probability, label});
    }

    /** The column is named from the prefix and the name, for example "$I-colour", and keeps the base column's storage and values. */
    public Column createModelOutputColumn(String prefix, String name, Column base, ModelOutputMetadata metadata)
            throws DataModelException {
        return new Column(prefix + "-" + name, base.label, base.storageType, base.values, metadata);
    }
}
