// Stand-in for the object database binding: persistor of the schema exception ConvertDeepPositionToInt (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class ConvertDeepPositionToInt_persistor extends asException_persistor
{
    public ConvertDeepPositionToInt_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
