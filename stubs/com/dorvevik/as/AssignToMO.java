// Stand-in for the object database binding: schema exception AssignToMO (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.AssignToMO_persistor;

public class AssignToMO extends asException
{
    public AssignToMO(AssignToMO_persistor persistor)
    {
        super(persistor);
    }
}
