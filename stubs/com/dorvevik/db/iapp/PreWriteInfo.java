// Stand-in for the object database binding: argument of the PersistentEvents callback of that name.
package com.dorvevik.db.iapp;

public class PreWriteInfo
{
}
