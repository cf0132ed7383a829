// Stand-in for the object database binding: a reference field value that holds a persistent object.
package com.dorvevik.db.app;

import com.dorvevik.db.iapp.Persistent;

public class ooReference
{
    private final Persistent target;

    public ooReference(Persistent target, Object refType, Object queue, Object unused)
    {
        this.target = target;
    }

    public Object get()
    {
        return target;
    }
}
