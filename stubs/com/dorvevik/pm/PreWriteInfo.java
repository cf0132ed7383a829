// Stand-in for the object database binding: the argument of preWrite() (why the object is written is not kept).
package com.dorvevik.pm;

class PreWriteInfo extends com.dorvevik.db.iapp.PreWriteInfo
{
    private static final PreWriteInfo INFO = new PreWriteInfo();

    static PreWriteInfo getInfo(int writeType)
    {
        return INFO;
    }
}
