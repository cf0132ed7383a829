// Stand-in for the object database binding: persistor of the schema VArray object VArray_Object (type only: never constructed, only cast to).
package com.dorvevik.pm.asapp;

public abstract class VArray_Object_persistor
{
}
