// Stand-in for the object database binding: iterator over the objects in whose scope an object is named.
package com.dorvevik.pm;

class ScopedByItr extends ScanItr
{
    ScopedByItr(ooObjPersistor named)
    {
        super(named.session(), named.connection().scopedBy(named.connectionId()));
    }
}
