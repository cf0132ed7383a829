// Stand-in for the object database binding: exception ObjectNotPersistentException.
package com.dorvevik.db;

public class ObjectNotPersistentException extends ObjyRuntimeException
{
    public ObjectNotPersistentException(String message)
    {
        super(message);
    }
}
