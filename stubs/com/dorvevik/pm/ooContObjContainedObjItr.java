// Stand-in for the object database binding: iterator over every object in a container.
package com.dorvevik.pm;

class ooContObjContainedObjItr extends ScanItr
{
    ooContObjContainedObjItr(ooContObjPersistor cont)
    {
        super(cont.session(), cont.connection().scan(cont.connectionId(), 1001L, ""));
    }
}
