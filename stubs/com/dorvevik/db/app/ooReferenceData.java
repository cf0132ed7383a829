// Stand-in for the object database binding: the kind and queue of the ooReferences a persistent object hands out.
package com.dorvevik.db.app;

public class ooReferenceData
{
    private final Object refType;
    private final Object queue;

    public ooReferenceData(Object refType, Object queue)
    {
        this.refType = refType;
        this.queue = queue;
    }

    public Object getRefType()
    {
        return refType;
    }

    public Object getQueue()
    {
        return queue;
    }
}
