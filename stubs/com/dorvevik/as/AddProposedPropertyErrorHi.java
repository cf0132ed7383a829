// Stand-in for the object database binding: schema exception AddProposedPropertyErrorHi (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.AddProposedPropertyErrorHi_persistor;

public class AddProposedPropertyErrorHi extends asException
{
    public AddProposedPropertyErrorHi(AddProposedPropertyErrorHi_persistor persistor)
    {
        super(persistor);
    }
}
