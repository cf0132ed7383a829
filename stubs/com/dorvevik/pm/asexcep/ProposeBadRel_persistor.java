// Stand-in for the object database binding: persistor of the schema exception ProposeBadRel (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class ProposeBadRel_persistor extends asException_persistor
{
    public ProposeBadRel_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
