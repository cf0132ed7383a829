// Stand-in for the object database binding: iterator over the objects of a class in a container.
package com.dorvevik.pm;

class ooContObjScanItr extends ScanItr
{
    ooContObjScanItr(ooContObjPersistor cont, long shape)
    {
        super(cont.session(), cont.connection().scan(cont.connectionId(), shape, ""));
    }
}
