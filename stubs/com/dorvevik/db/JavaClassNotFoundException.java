// Stand-in for the object database binding: exception JavaClassNotFoundException.
package com.dorvevik.db;

public class JavaClassNotFoundException extends ObjyRuntimeException
{
    public JavaClassNotFoundException(String message, String className)
    {
        super(message);
    }
}
