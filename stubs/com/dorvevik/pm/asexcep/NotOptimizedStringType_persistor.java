// Stand-in for the object database binding: persistor of the schema exception NotOptimizedStringType (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class NotOptimizedStringType_persistor extends asException_persistor
{
    public NotOptimizedStringType_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
