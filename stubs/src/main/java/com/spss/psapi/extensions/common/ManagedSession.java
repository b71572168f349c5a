// Stand-in for the host application: the session that hands out its factories and its model outputs.
package com.spss.psapi.extensions.common;

import com.spss.psapi.data.DataModelFactory;

public class ManagedSession {

    private final DataModelFactory dataModelFactory = new DataModelFactory();
    private final SessionObjectFactory sessionObjectFactory = new SessionObjectFactory();
    private final ModelOutputManager modelOutputManager = new ModelOutputManager();

    public DataModelFactory getDataModelFactory() {
        return dataModelFactory;
    }

    public SessionObjectFactory getSessionObjectFactory() {
        return sessionObjectFactory;
    }

    public ModelOutputManager getModelOutputManager() {
        return modelOutputManager;
    }
}
