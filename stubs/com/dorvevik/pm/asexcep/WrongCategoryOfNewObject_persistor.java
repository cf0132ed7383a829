// Stand-in for the object database binding: persistor of the schema exception WrongCategoryOfNewObject (constructor only).
package com.dorvevik.pm.asexcep;

import com.dorvevik.pm.SessionPersistor;

public class WrongCategoryOfNewObject_persistor extends asException_persistor
{
    public WrongCategoryOfNewObject_persistor(SessionPersistor sp, long id)
    {
        super(sp, id);
    }
}
