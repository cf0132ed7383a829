// Stand-in for the object database binding: persistor of the schema exception BasicModifyError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class BasicModifyError_persistor extends asException_persistor
{
    public BasicModifyError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
