// Stand-in for the object database binding: persistor of a key object of type 4100.
package com.dorvevik.pm;

class ooKeyField extends ooObjPersistor
{
    ooKeyField(SessionPersistor sp, long connectionId)
    {
        super(sp, connectionId, 4100L);
    }
}
