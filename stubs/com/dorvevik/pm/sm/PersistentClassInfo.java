// Stand-in for the object database binding: what the persistors know of one persistent class (one instance per type number).
package com.dorvevik.pm.sm;

import org.objenesis.ObjenesisStd;

public class PersistentClassInfo
{
    private static final ObjenesisStd objenesis = new ObjenesisStd();

    private final long shapeNumber;
    private final Class type;
    private Boolean testedDeactivate;

    public PersistentClassInfo(long shapeNumber, Class type)
    {
        this.shapeNumber = shapeNumber;
        this.type = type;
    }

    public long getShapeNumber()
    {
        return shapeNumber;
    }

    public long getClassMap()
    {
        return shapeNumber;
    }

    public boolean hasValidClassMap()
    {
        return type != null;
    }

    public Object getNewlyAllocatedObject()
    {
        return objenesis.newInstance(type);
    }

    public boolean getUpdateCacheOnPersistence()
    {
        return false;
    }

    public Boolean getTestedDeactivate()
    {
        return testedDeactivate;
    }

    public void setTestedDeactivate(boolean tested)
    {
        testedDeactivate = tested;
    }
}
