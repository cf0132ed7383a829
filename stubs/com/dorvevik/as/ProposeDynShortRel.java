// Stand-in for the object database binding: schema exception ProposeDynShortRel (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.ProposeDynShortRel_persistor;

public class ProposeDynShortRel extends asException
{
    public ProposeDynShortRel(ProposeDynShortRel_persistor persistor)
    {
        super(persistor);
    }
}
