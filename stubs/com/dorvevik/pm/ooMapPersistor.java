// Stand-in for the object database binding: persistor of the persistent collection of type 4001 (its contents are plain fields).
package com.dorvevik.pm;

import com.dorvevik.pm.sm.PersistentClassInfo;

class ooMapPersistor extends ooObjPersistor
{
    ooMapPersistor(Object target, ooObjPersistor near, PersistentClassInfo pci, int category)
    {
        super(target, near, pci, category, 0);
    }

    ooMapPersistor(SessionPersistor sp, long connectionId)
    {
        super(sp, connectionId, 4001L);
    }
}
