// Stand-in for the object database binding: exception ObjectAlreadyPersistentException.
package com.dorvevik.db;

public class ObjectAlreadyPersistentException extends ObjyRuntimeException
{
    public ObjectAlreadyPersistentException(String message)
    {
        super(message);
    }
}
