// Stand-in for the object database binding: a checked wrapper the persistors use around a runtime exception.
package com.dorvevik.pm;

class ReadBufferFailedException extends Exception
{
    private final RuntimeException specific;

    ReadBufferFailedException(RuntimeException specific)
    {
        super(specific.getMessage(), specific);
        this.specific = specific;
    }

    RuntimeException getSpecificRuntimeException()
    {
        return specific;
    }
}
