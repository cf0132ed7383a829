// Stand-in for the object database binding: base of the schema iterators (holds its persistor; never constructed directly).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.asIterator_persistor;

public abstract class asIterator
{
    private final asIterator_persistor persistor;

    protected asIterator(asIterator_persistor persistor)
    {
        this.persistor = persistor;
    }
}
