// Stand-in for the object database binding: persistor of the schema string value String_Value (type only: never constructed, only cast to).
package com.dorvevik.pm.asapp;

public abstract class String_Value_persistor
{
}
