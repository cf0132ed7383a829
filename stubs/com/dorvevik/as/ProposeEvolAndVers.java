// Stand-in for the object database binding: schema exception ProposeEvolAndVers (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.ProposeEvolAndVers_persistor;

public class ProposeEvolAndVers extends asException
{
    public ProposeEvolAndVers(ProposeEvolAndVers_persistor persistor)
    {
        super(persistor);
    }
}
