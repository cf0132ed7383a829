// Stand-in for the object database binding: schema exception BadProposedVArrayElementType (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.BadProposedVArrayElementType_persistor;

public class BadProposedVArrayElementType extends asException
{
    public BadProposedVArrayElementType(BadProposedVArrayElementType_persistor persistor)
    {
        super(persistor);
    }
}
