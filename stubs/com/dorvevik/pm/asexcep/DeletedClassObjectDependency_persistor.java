// Stand-in for the object database binding: persistor of the schema exception DeletedClassObjectDependency (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class DeletedClassObjectDependency_persistor extends asException_persistor
{
    public DeletedClassObjectDependency_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
