// Stand-in for the object database binding: interface of the persistor side of a to-one relationship.
package com.dorvevik.db.iapp;

public interface PToOneRelationshipManager
{
    Object get();

    void form(Object target);

    void clear();
}
