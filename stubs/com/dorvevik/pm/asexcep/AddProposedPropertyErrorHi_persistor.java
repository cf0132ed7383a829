// Stand-in for the object database binding: persistor of the schema exception AddProposedPropertyErrorHi (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class AddProposedPropertyErrorHi_persistor extends asException_persistor
{
    public AddProposedPropertyErrorHi_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
