// Stand-in for the object database binding: iterator over the objects named in an object's scope.
package com.dorvevik.pm;

class ScopedObjectsItr extends ScanItr
{
    ScopedObjectsItr(ooObjPersistor scope)
    {
        super(scope.session(), scope.connection().scopedObjects(scope.connectionId()));
    }
}
