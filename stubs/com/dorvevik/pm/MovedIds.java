// Stand-in for the object database binding: the original and current ids of a moved value object.
package com.dorvevik.pm;

class MovedIds
{
    private final long originalId;
    private long movedId;

    MovedIds(long originalId, long movedId)
    {
        this.originalId = originalId;
        this.movedId = movedId;
    }

    void updateMovedId(long id)
    {
        movedId = id;
    }

    long getMovedId()
    {
        return movedId;
    }

    long getOriginalId()
    {
        return originalId;
    }
}
