// Stand-in for the object database binding: the argument of deactivate(): 0 commit, 1 abort, 2 and 3 checkpoint.
package com.dorvevik.pm;

class DeactivateInfo extends com.dorvevik.db.iapp.DeactivateInfo
{
    private final int reason;

    private DeactivateInfo(int reason)
    {
        this.reason = reason;
    }

    static DeactivateInfo getInfo(int reason)
    {
        return new DeactivateInfo(reason);
    }
}
