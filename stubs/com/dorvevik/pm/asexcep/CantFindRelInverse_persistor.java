// Stand-in for the object database binding: persistor of the schema exception CantFindRelInverse (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class CantFindRelInverse_persistor extends asException_persistor
{
    public CantFindRelInverse_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
