// Stand-in for the object database binding: persistor of the persistent collection of type 4047 (its contents are plain fields).
package com.dorvevik.pm;

import com.dorvevik.pm.sm.PersistentClassInfo;

class ooTreeListXPersistor extends ooObjPersistor
{
    ooTreeListXPersistor(Object target, ooObjPersistor near, PersistentClassInfo pci, int category)
    {
        super(target, near, pci, category, 0);
    }

    ooTreeListXPersistor(SessionPersistor sp, long connectionId)
    {
        super(sp, connectionId, 4047L);
    }
}
