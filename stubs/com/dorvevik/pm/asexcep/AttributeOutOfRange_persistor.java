// Stand-in for the object database binding: persistor of the schema exception AttributeOutOfRange (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class AttributeOutOfRange_persistor extends asException_persistor
{
    public AttributeOutOfRange_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
