// Stand-in for the object database binding: persistor of the schema exception ProposeEvolAndVers (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class ProposeEvolAndVers_persistor extends asException_persistor
{
    public ProposeEvolAndVers_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
