// Stand-in for the object database binding: an entry of an ObjyRuntimeException's error list, as the persistors read it.
package com.dorvevik.pm;

class ExceptionInfo extends com.dorvevik.db.app.ExceptionInfo
{
    ExceptionInfo(long id, int level, String message)
    {
        super(id, level, message);
    }
}
