// Stand-in for the object database binding: schema exception ProposeBadRel (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.ProposeBadRel_persistor;

public class ProposeBadRel extends asException
{
    public ProposeBadRel(ProposeBadRel_persistor persistor)
    {
        super(persistor);
    }
}
