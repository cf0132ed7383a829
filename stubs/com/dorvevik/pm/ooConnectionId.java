// Stand-in for the object database binding: a connection id the kernel hands back through an argument.
package com.dorvevik.pm;

class ooConnectionId
{
    private long connectionId;

    ooConnectionId(long connectionId)
    {
        this.connectionId = connectionId;
    }

    long getConnectionId()
    {
        return connectionId;
    }

    void setConnectionId(long connectionId)
    {
        this.connectionId = connectionId;
    }
}
