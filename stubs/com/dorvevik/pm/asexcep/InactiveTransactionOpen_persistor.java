// Stand-in for the object database binding: persistor of the schema exception InactiveTransactionOpen (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class InactiveTransactionOpen_persistor extends asException_persistor
{
    public InactiveTransactionOpen_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
