// Stand-in for the object database binding: exception DatabaseOpenException.
package com.dorvevik.db;

public class DatabaseOpenException extends ObjyRuntimeException
{
    public DatabaseOpenException(String message)
    {
        super(message);
    }
}
