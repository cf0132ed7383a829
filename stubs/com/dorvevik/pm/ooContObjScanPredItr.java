// Stand-in for the object database binding: iterator over the objects of a class in a container that match a predicate.
package com.dorvevik.pm;

class ooContObjScanPredItr extends ScanItr
{
    ooContObjScanPredItr(ooContObjPersistor cont, long shape, String predicate, int accessMode)
    {
        super(cont.session(), cont.connection().scan(cont.connectionId(), shape, predicate));
    }
}
