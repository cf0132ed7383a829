// Stand-in for the object database binding: persistor of a key object of type 4102.
package com.dorvevik.pm;

class ooKeyDesc extends ooObjPersistor
{
    ooKeyDesc(SessionPersistor sp, long connectionId)
    {
        super(sp, connectionId, 4102L);
    }
}
