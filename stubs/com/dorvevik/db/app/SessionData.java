// Stand-in for the object database binding: marker type of the values a Session keeps by name.
package com.dorvevik.db.app;

public interface SessionData
{
}
