// Stand-in for the object database binding: exception ooSessionDataNotFound.
package com.dorvevik.db;

public class ooSessionDataNotFound extends ObjyRuntimeException
{
    public ooSessionDataNotFound(String message)
    {
        super(message);
    }
}
