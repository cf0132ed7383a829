// Stand-in for the object database binding: interface of an autonomous partition's persistor.
package com.dorvevik.db.iapp;

import com.dorvevik.db.app.Session;

public interface PooAPObj
{
    Session getSession();

    long connectionId();
}
