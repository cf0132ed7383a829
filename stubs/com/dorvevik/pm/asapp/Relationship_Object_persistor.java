// Stand-in for the object database binding: persistor of the schema relationship object Relationship_Object (type only: never constructed, only cast to).
package com.dorvevik.pm.asapp;

public abstract class Relationship_Object_persistor
{
}
