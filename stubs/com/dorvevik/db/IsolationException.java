// Stand-in for the object database binding: exception IsolationException.
package com.dorvevik.db;

public class IsolationException extends ObjyRuntimeException
{
    public IsolationException(String message)
    {
        super(message);
    }
}
