/*
 * Maps int keys to lists of int values and creates a list on the first add for a key. Add appends
 * without a duplicate check here, and any query on an unknown key answers as if its list were
 * empty.
 */
package com.alvero.util;

import collections.primitive.IntKeyMap;
import primitive.collections.IntList;

import com.alvero.annotations.NotNull;

public final class IntSetMap
{
    /**
     * Every missing key gets this one shared list, so callers of getSet must only read what it
     * returns.
     */
    private static final IntList EMPTY_SET = new IntList();

    private final IntKeyMap<IntList> sets = new IntKeyMap<IntList>();

    public void add(int key, int value)
    {
        IntList set = sets.get(key);
        if (set == null)
        {
            set = new IntList();
            sets.put(key, set);
        }
        set.add(value);
    }

    public @NotNull IntList getSet(int key)
    {
        IntList set = sets.get(key);
        if (set == null)
            return EMPTY_SET;
        else
            return set;
    }

    public boolean isEmpty(int key)
    {
        return sizeOf(key) == 0;
    }

    public int sizeOf(int key)
    {
        IntList set = sets.get(key);
        return set == null ? 0 : set.size();
    }

    public int[] keys()
    {
        return sets.keys();
    }
}
