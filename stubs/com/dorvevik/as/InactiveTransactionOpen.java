// Stand-in for the object database binding: schema exception InactiveTransactionOpen (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.InactiveTransactionOpen_persistor;

public class InactiveTransactionOpen extends asException
{
    public InactiveTransactionOpen(InactiveTransactionOpen_persistor persistor)
    {
        super(persistor);
    }
}
