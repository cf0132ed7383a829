// Stand-in for the object database binding: the policy that places objects made persistent by reference.
package com.dorvevik.db.app;

public interface ClusterStrategy
{
    int priorityBits();

    int containerPageLimit();

    Object newContainer(ooContObj current);
}
