// Stand-in for the object database binding: schema iterator STL_Iterator (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.STL_Iterator_persistor;

public class STL_Iterator extends asIterator
{
    public STL_Iterator(STL_Iterator_persistor persistor)
    {
        super(persistor);
    }
}
