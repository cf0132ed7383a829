// Stand-in for the object database binding: why an object is being clustered.
package com.dorvevik.db.app;

public class ClusterReason
{
}
