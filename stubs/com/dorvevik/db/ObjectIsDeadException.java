// Stand-in for the object database binding: exception ObjectIsDeadException.
package com.dorvevik.db;

public class ObjectIsDeadException extends ObjyRuntimeException
{
    public ObjectIsDeadException(String message)
    {
        super(message);
    }
}
