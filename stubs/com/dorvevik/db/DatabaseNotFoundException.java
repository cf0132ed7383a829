// Stand-in for the object database binding: exception DatabaseNotFoundException.
package com.dorvevik.db;

public class DatabaseNotFoundException extends ObjyRuntimeException
{
    public DatabaseNotFoundException(String message)
    {
        super(message);
    }
}
