// Stand-in for the object database binding: an object identifier as the persistors use it.
package com.dorvevik.pm;

import com.dorvevik.db.ObjyRuntimeException;

class ooId extends com.dorvevik.db.app.ooId
{
    ooId(long database, long container, long typeN, long object)
    {
        super(database, container, typeN, object);
    }

    public static ooId oidFrom(String storeString)
    {
        String[] parts = storeString == null || !storeString.startsWith("#") ? new String[0] : storeString.substring(1).split("-");
        if (parts.length != 4)
        {
            throw new ObjyRuntimeException("invalid object identifier: " + storeString);
        }
        try
        {
            return new ooId(Long.parseLong(parts[0]), Long.parseLong(parts[1]), Long.parseLong(parts[2]), Long.parseLong(parts[3]));
        } catch (NumberFormatException e)
        {
            throw new ObjyRuntimeException("invalid object identifier: " + storeString);
        }
    }

    long getStoreLong()
    {
        return object;
    }

    long getTypeN()
    {
        return typeN;
    }
}
