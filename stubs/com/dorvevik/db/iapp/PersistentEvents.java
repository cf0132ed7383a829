// Stand-in for the object database binding: callbacks the persistence manager makes on a persistent object.
package com.dorvevik.db.iapp;

public interface PersistentEvents
{
    void activate(ActivateInfo info);

    void deactivate(DeactivateInfo info);

    void preWrite(PreWriteInfo info);
}
