// Stand-in for the object database binding: exception ObjectNotFoundException.
package com.dorvevik.db;

public class ObjectNotFoundException extends ObjyRuntimeException
{
    public ObjectNotFoundException(String message)
    {
        super(message);
    }
}
