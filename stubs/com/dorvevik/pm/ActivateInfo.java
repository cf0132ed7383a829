// Stand-in for the object database binding: the argument of activate(), with the fetch errors if any.
package com.dorvevik.pm;

import java.util.Vector;

class ActivateInfo extends com.dorvevik.db.iapp.ActivateInfo
{
    private static final ActivateInfo DEFAULT = new ActivateInfo(null);

    private final Vector fetchErrors;

    ActivateInfo(Vector fetchErrors)
    {
        this.fetchErrors = fetchErrors;
    }

    static ActivateInfo getDefaultInfo()
    {
        return DEFAULT;
    }
}
