// Stand-in for the object database binding: the persistor side of an inline to-many relationship (kept like any other).
package com.dorvevik.pm;

class ToManyRelationshipInlineManager extends ToManyRelationshipManager
{
    ToManyRelationshipInlineManager(boolean refResolver, long id, ooObjPersistor owner)
    {
        super(refResolver, id, owner);
    }
}
