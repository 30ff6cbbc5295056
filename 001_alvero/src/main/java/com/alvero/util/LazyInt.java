/*
 * Caches the int that the subclass's compute returns on the first get; after reset, the next get
 * calls compute again.
 */
package com.alvero.util;

public abstract class LazyInt
{
    private boolean computed = false;
    private int myValue;

    public final int get()
    {
        if (!computed)
        {
            myValue = compute();
            computed = true;
        }
        return myValue;
    }

    public final boolean isComputed()
    {
        return computed;
    }

    public final void reset()
    {
        computed = false;
    }

    protected abstract int compute();
}
