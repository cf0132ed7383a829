// Stand-in for the object database binding: the argument of activate() (the fetch errors are not kept).
package com.dorvevik.pm;

import java.util.Vector;

class ActivateInfo extends com.dorvevik.db.iapp.ActivateInfo
{
    private static final ActivateInfo DEFAULT = new ActivateInfo(null);

    ActivateInfo(Vector fetchErrors)
    {
    }

    static ActivateInfo getDefaultInfo()
    {
        return DEFAULT;
    }
}
