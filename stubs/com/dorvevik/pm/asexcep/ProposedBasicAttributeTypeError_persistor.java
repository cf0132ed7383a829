// Stand-in for the object database binding: persistor of the schema exception ProposedBasicAttributeTypeError (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class ProposedBasicAttributeTypeError_persistor extends asException_persistor
{
    public ProposedBasicAttributeTypeError_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
