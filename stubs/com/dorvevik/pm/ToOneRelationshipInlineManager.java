// Stand-in for the object database binding: the persistor side of an inline to-one relationship (kept like any other).
package com.dorvevik.pm;

import com.dorvevik.db.iapp.PooObj;

class ToOneRelationshipInlineManager extends ToOneRelationshipManager
{
    ToOneRelationshipInlineManager(boolean refResolver, long id, PooObj owner)
    {
        super(refResolver, id, owner);
    }
}
