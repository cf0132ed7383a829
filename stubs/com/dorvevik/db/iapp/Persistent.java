// Stand-in for the object database binding: interface of objects that a persistor keeps.
package com.dorvevik.db.iapp;

public interface Persistent
{
    PooObj getPersistor();

    void setPersistor(PooObj persistor);
}
