/*
 * Hands out the record indexes 0 to count minus 1 in order, one per nextRecord call.
 */
package com.alvero.snapshot;

import java.util.NoSuchElementException;

public final class RecordIterator {
    private final int count;
    private int next;

    RecordIterator(int count) {
        this.count = count;
    }

    public boolean hasNext() {
        return next < count;
    }

    public int nextRecord() {
        // Past the end it throws instead of returning count.
        if (next >= count) throw new NoSuchElementException();
        return next++;
    }
}
