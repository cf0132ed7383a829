// Stand-in for the object database binding: schema meta object d_Attribute (constructor only).
package com.dorvevik.as.app;

import com.dorvevik.pm.asapp.d_Attribute_persistor;

public class d_Attribute extends d_Meta_Object
{
    public d_Attribute(d_Attribute_persistor persistor)
    {
        super(persistor);
    }
}
