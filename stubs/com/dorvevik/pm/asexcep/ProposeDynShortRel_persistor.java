// Stand-in for the object database binding: persistor of the schema exception ProposeDynShortRel (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class ProposeDynShortRel_persistor extends asException_persistor
{
    public ProposeDynShortRel_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
