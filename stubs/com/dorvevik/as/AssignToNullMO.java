// Stand-in for the object database binding: schema exception AssignToNullMO (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.AssignToNullMO_persistor;

public class AssignToNullMO extends asException
{
    public AssignToNullMO(AssignToNullMO_persistor persistor)
    {
        super(persistor);
    }
}
