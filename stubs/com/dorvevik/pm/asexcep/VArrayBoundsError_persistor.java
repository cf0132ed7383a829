// Stand-in for the object database binding: persistor of the schema exception VArrayBoundsError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class VArrayBoundsError_persistor extends asException_persistor
{
    public VArrayBoundsError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
