// Stand-in for the object database binding: persistor of the schema exception AttributeTypeError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class AttributeTypeError_persistor extends asException_persistor
{
    public AttributeTypeError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
