// Stand-in for the object database binding: an autonomous partition; it delegates to its partition persistor.
package com.dorvevik.db.app;

import com.dorvevik.pm.ooAPObjPersistor;

public class ooAPObj
{
    private final ooAPObjPersistor persistor;

    public ooAPObj(ooAPObjPersistor persistor)
    {
        this.persistor = persistor;
    }

    public ooAPObjPersistor getPersistor()
    {
        return persistor;
    }

    public String getName()
    {
        return persistor.getName();
    }

    public long getNumber()
    {
        return persistor.getNumber();
    }

    public boolean isOnline()
    {
        return persistor.isOnline();
    }

    public void setOnline(boolean online)
    {
        persistor.setOnline(online);
    }

    public boolean isAccessible()
    {
        return persistor.isAccessible();
    }

    public Iterator imagesContainedIn()
    {
        return persistor.imagesContainedIn();
    }
}
