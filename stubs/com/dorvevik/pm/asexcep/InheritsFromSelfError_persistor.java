// Stand-in for the object database binding: persistor of the schema exception InheritsFromSelfError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class InheritsFromSelfError_persistor extends asException_persistor
{
    public InheritsFromSelfError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
