// Stand-in for the object database binding: schema exception CantFindRelInverse (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.CantFindRelInverse_persistor;

public class CantFindRelInverse extends asException
{
    public CantFindRelInverse(CantFindRelInverse_persistor persistor)
    {
        super(persistor);
    }
}
