// Stand-in for the object database binding: persistor of the schema inheritance link d_Inheritance (constructor and setTarget only).
package com.dorvevik.pm.asapp;

import com.dorvevik.as.app.d_Inheritance;
import com.dorvevik.pm.SessionPersistor;

public class d_Inheritance_persistor
{
    private final long id;

    private d_Inheritance target;

    public d_Inheritance_persistor(SessionPersistor sp, long id)
    {
        this.id = id;
    }

    public void setTarget(d_Inheritance target)
    {
        this.target = target;
    }
}
