// Stand-in for the object database binding: schema exception DeletedClassObjectDependency (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.DeletedClassObjectDependency_persistor;

public class DeletedClassObjectDependency extends asException
{
    public DeletedClassObjectDependency(DeletedClassObjectDependency_persistor persistor)
    {
        super(persistor);
    }
}
