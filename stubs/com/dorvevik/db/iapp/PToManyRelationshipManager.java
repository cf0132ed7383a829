// Stand-in for the object database binding: interface of the persistor side of a to-many relationship.
package com.dorvevik.db.iapp;

import com.dorvevik.db.app.Iterator;

public interface PToManyRelationshipManager
{
    void add(Object target);

    void remove(Object target);

    boolean contains(Object target);

    Iterator iterator();

    Iterator scan(String predicate);
}
