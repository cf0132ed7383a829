// Stand-in for the object database binding: interface of persistent objects that may hold ooReferences.
package com.dorvevik.db.iapp;

import com.dorvevik.db.app.ooReferenceData;

public interface IooObj extends Persistent
{
    ooReferenceData getReferenceData();
}
