// Stand-in for the object database binding: exception FetchCompletedWithErrors.
package com.dorvevik.db;

import java.util.Vector;

public class FetchCompletedWithErrors extends ObjyRuntimeException
{
    public FetchCompletedWithErrors(String message, Object target, Vector fetchErrors)
    {
        super(message, fetchErrors);
    }
}
