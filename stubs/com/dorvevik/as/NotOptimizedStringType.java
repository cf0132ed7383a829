// Stand-in for the object database binding: schema exception NotOptimizedStringType (constructor only).
package com.dorvevik.as;

import com.dorvevik.pm.asexcep.NotOptimizedStringType_persistor;

public class NotOptimizedStringType extends asException
{
    public NotOptimizedStringType(NotOptimizedStringType_persistor persistor)
    {
        super(persistor);
    }
}
