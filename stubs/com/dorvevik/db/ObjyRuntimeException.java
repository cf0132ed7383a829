// Stand-in for the object database binding: the root of its unchecked exceptions, carrying the kernel's error list.
package com.dorvevik.db;

import java.util.Vector;

public class ObjyRuntimeException extends RuntimeException
{
    private final Vector errors;

    public ObjyRuntimeException(String message)
    {
        this(message, null);
    }

    public ObjyRuntimeException(String message, Vector errors)
    {
        super(message);
        this.errors = errors;
    }

    public Vector errors()
    {
        return errors;
    }
}
