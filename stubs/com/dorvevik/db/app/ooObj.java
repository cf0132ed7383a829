// Stand-in for the object database binding: the root persistent class; it delegates every persistent operation to its persistor.
package com.dorvevik.db.app;

import com.dorvevik.db.ObjectNotPersistentException;
import com.dorvevik.db.iapp.ActivateInfo;
import com.dorvevik.db.iapp.DeactivateInfo;
import com.dorvevik.db.iapp.IooObj;
import com.dorvevik.db.iapp.PersistentEvents;
import com.dorvevik.db.iapp.PooObj;
import com.dorvevik.db.iapp.PreWriteInfo;

public class ooObj implements IooObj, PersistentEvents
{
    private transient PooObj persistor;

    public ooObj()
    {
    }

    public PooObj getPersistor()
    {
        return persistor;
    }

    public void setPersistor(PooObj persistor)
    {
        this.persistor = persistor;
    }

    PooObj persistor()
    {
        if (persistor == null)
        {
            throw new ObjectNotPersistentException("object is not persistent");
        }
        return persistor;
    }

    public void fetch()
    {
        if (persistor != null)
        {
            persistor.fetch();
        }
    }

    public void markModified()
    {
        if (persistor != null)
        {
            persistor.markModified();
        }
    }

    public boolean isValid()
    {
        return persistor != null && !persistor.isDead() && persistor.isValid();
    }

    public boolean isPersistent()
    {
        return persistor != null && persistor.isPersistent();
    }

    public boolean isDead()
    {
        return persistor != null && persistor.isDead();
    }

    public ooId getOid()
    {
        return persistor().getOid();
    }

    public ooContObj getContainer()
    {
        return persistor().getContainer();
    }

    public Session getSession()
    {
        return persistor == null ? null : persistor.getSession();
    }

    public void cluster(Object persistent)
    {
        persistor().cluster(persistent);
    }

    public void move(Object near)
    {
        persistor().move(near);
    }

    public void delete()
    {
        persistor().delete();
    }

    public ooReferenceData getReferenceData()
    {
        return null;
    }

    public void activate(ActivateInfo info)
    {
    }

    public void deactivate(DeactivateInfo info)
    {
    }

    public void preWrite(PreWriteInfo info)
    {
    }
}
