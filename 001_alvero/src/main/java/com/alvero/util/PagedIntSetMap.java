/*
 * Maps int keys to IntBitSet value sets and creates a set on the first add for a key. Lookups on
 * an unknown key answer as empty: contains gives false, sizeOf gives 0 and getValues gives a
 * shared empty array. Only getSet exposes the stored set itself.
 */
package com.alvero.util;

import collections.primitive.IntBitSet;
import collections.primitive.IntKeyMap;

import com.alvero.annotations.Nullable;

public final class PagedIntSetMap
{
    private final IntKeyMap<IntBitSet> sets;

    public PagedIntSetMap()
    {
        sets = new IntKeyMap<IntBitSet>();
    }

    public PagedIntSetMap(int size)
    {
        sets = new IntKeyMap<IntBitSet>(size);
    }

    public void add(int key, int value)
    {
        IntBitSet set = sets.get(key);
        if (set == null)
        {
            set = new IntBitSet();
            sets.put(key, set);
        }
        set.add(value);
    }

    public boolean contains(int key, int value)
    {
        IntBitSet set = sets.get(key);
        return set != null && set.contains(value);
    }

    public int[] getValues(int key)
    {
        IntBitSet set = sets.get(key);
        // A missing key yields the shared empty array, so callers must not write into the result.
        return set == null ? CollectionUtils.EMPTY_INT_ARRAY : set.toArray();
    }

    /**
     * Returns the live stored set, or null for an unknown key, unlike getValues, which never
     * returns null.
     */
    public @Nullable IntBitSet getSet(int key)
    {
        return sets.get(key);
    }

    public boolean isEmpty(int key)
    {
        return sizeOf(key) == 0;
    }

    /**
     * Counts the keys that hold a set, not the values inside them.
     */
    public int getSize()
    {
        return sets.size();
    }

    public int sizeOf(int key)
    {
        IntBitSet set = sets.get(key);
        return set == null ? 0 : set.size();
    }

    public int[] keys()
    {
        return sets.keys();
    }

    public void clear()
    {
        sets.clear();
    }
}
