// Stand-in for the object database binding: persistor of the schema exception AddProposedPropertyErrorLo (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class AddProposedPropertyErrorLo_persistor extends asException_persistor
{
    public AddProposedPropertyErrorLo_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
