// Stand-in for the object database binding: exception NonPersistentClassException.
package com.dorvevik.db;

public class NonPersistentClassException extends ObjyRuntimeException
{
    public NonPersistentClassException(String message, String className)
    {
        super(message);
    }
}
