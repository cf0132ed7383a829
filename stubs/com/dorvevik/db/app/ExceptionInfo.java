// Stand-in for the object database binding: one entry of the error list an ObjyRuntimeException carries.
package com.dorvevik.db.app;

public class ExceptionInfo
{
    private final long id;
    private final int level;
    private final String message;

    public ExceptionInfo(long id, int level, String message)
    {
        this.id = id;
        this.level = level;
        this.message = message;
    }

    public long getId()
    {
        return id;
    }

    public int getLevel()
    {
        return level;
    }

    public String getMessage()
    {
        return message;
    }
}
