// Stand-in for the object database binding: the argument of preWrite(): why the object is being written.
package com.dorvevik.pm;

class PreWriteInfo extends com.dorvevik.db.iapp.PreWriteInfo
{
    private final int writeType;

    private PreWriteInfo(int writeType)
    {
        this.writeType = writeType;
    }

    static PreWriteInfo getInfo(int writeType)
    {
        return new PreWriteInfo(writeType);
    }
}
