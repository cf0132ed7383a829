// Stand-in for the object database binding: schema exception AddProposedPropertyErrorLo (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.AddProposedPropertyErrorLo_persistor;

public class AddProposedPropertyErrorLo extends asException
{
    public AddProposedPropertyErrorLo(AddProposedPropertyErrorLo_persistor persistor)
    {
        super(persistor);
    }
}
