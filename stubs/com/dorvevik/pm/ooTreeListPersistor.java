// Stand-in for the object database binding: persistor of the persistent collection of type 4020 (its contents are plain fields).
package com.dorvevik.pm;

import com.dorvevik.pm.sm.PersistentClassInfo;

class ooTreeListPersistor extends ooObjPersistor
{
    ooTreeListPersistor(Object target, ooObjPersistor near, PersistentClassInfo pci, int category)
    {
        super(target, near, pci, category, 0);
    }

    ooTreeListPersistor(SessionPersistor sp, long connectionId)
    {
        super(sp, connectionId, 4020L);
    }
}
