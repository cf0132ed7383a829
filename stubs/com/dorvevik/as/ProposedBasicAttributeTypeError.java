// Stand-in for the object database binding: schema exception ProposedBasicAttributeTypeError (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.ProposedBasicAttributeTypeError_persistor;

public class ProposedBasicAttributeTypeError extends asException
{
    public ProposedBasicAttributeTypeError(ProposedBasicAttributeTypeError_persistor persistor)
    {
        super(persistor);
    }
}
