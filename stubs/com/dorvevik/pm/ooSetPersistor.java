// Stand-in for the object database binding: persistor of the persistent collection of type 4017 (its contents are plain fields).
package com.dorvevik.pm;

import com.dorvevik.pm.sm.PersistentClassInfo;

class ooSetPersistor extends ooObjPersistor
{
    ooSetPersistor(Object target, ooObjPersistor near, PersistentClassInfo pci, int category)
    {
        super(target, near, pci, category, 0);
    }

    ooSetPersistor(SessionPersistor sp, long connectionId)
    {
        super(sp, connectionId, 4017L);
    }
}
