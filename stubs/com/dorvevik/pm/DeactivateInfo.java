// Stand-in for the object database binding: the argument of deactivate() (0 commit, 1 abort, 2 and 3 checkpoint; the reason is not kept).
package com.dorvevik.pm;

class DeactivateInfo extends com.dorvevik.db.iapp.DeactivateInfo
{
    private static final DeactivateInfo INFO = new DeactivateInfo();

    static DeactivateInfo getInfo(int reason)
    {
        return INFO;
    }
}
