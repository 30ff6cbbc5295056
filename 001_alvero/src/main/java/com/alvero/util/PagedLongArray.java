/*
 * Sparse long array that stores each 1024-slot block either as an int block or as a long block. A
 * block uses the wider form only after a value outside the int range lands in it. Both tables grow
 * on demand, a block is allocated on its first write even when the value is 0, and any index in an
 * unallocated block reads 0. For each block index at most one of the two tables holds a block, so
 * get, set and forEach never see two copies of one slot.
 */
package com.alvero.util;

import collections.primitive.IntLongProcedure;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;

import java.util.Arrays;

public final class PagedLongArray
{
    private static final int BLOCK_SHIFT = 10;
    private static final int BLOCK_SIZE = 1 << BLOCK_SHIFT;
    private static final int BLOCK_MASK = BLOCK_SIZE - 1;
    private static final @NotNull int[][] EMPTY_INTS = new int[0][];
    private static final @NotNull long[][] EMPTY_LONGS = new long[0][];

    private @NotNull int[][] ints = EMPTY_INTS;
    private @NotNull long[][] longs = EMPTY_LONGS;

    public int getCapacity()
    {
        return Math.max(ints.length * BLOCK_SIZE, longs.length * BLOCK_SIZE);
    }

    public void clear()
    {
        ints = EMPTY_INTS;
        longs = EMPTY_LONGS;
    }

    public void set(int index, long value)
    {
        Assertions.check(index >= 0);
        int blockIndex = index >> BLOCK_SHIFT;
        int offset = index & BLOCK_MASK;
        // set(3000, 5_000_000_000L) gives block 2 and offset 952, and takes the long path below
        // because the value exceeds Integer.MAX_VALUE.
        if (Integer.MIN_VALUE <= value && value <= Integer.MAX_VALUE)
        {
            // A block already promoted to longs keeps taking int-range values, so it is never
            // moved back to ints.
            if (blockIndex < longs.length)
            {
                long[] blk = longs[blockIndex];
                if (blk != null)
                {
                    blk[offset] = value;
                    return;
                }
            }
            if (ints.length <= blockIndex)
                ints = Arrays.copyOfRange(ints, 0, newBlockCount(blockIndex));
            int[] blk = ints[blockIndex];
            if (blk == null)
            {
                blk = new int[BLOCK_SIZE];
                ints[blockIndex] = blk;
            }
            // The cast keeps every bit because the value was checked to fit in an int.
            blk[offset] = (int) value;
            return;
        }
        if (longs.length <= blockIndex)
            longs = Arrays.copyOfRange(longs, 0, newBlockCount(blockIndex));
        long[] blk = longs[blockIndex];
        if (blk == null)
        {
            blk = new long[BLOCK_SIZE];
            longs[blockIndex] = blk;
        }
        // A value outside the int range moves the whole block from int to long storage
        int[] intBlk = blockIndex < ints.length ? ints[blockIndex] : null;
        // Copying all 1024 slots before the write keeps the earlier values, and nulling the int
        // block matters because get checks the int table first and would otherwise return the
        // stale copy.
        if (intBlk != null)
        {
            for (int i = 0; i < BLOCK_SIZE; i++)
                blk[i] = intBlk[i];
            ints[blockIndex] = null;
        }
        blk[offset] = value;
    }

    /**
     * Rounds the table length up to the next multiple of 1024 above blockIndex: block 5 gives 1024
     * slots and block 1024 gives 2048, so each step covers 1024 blocks, or 1,048,576 indices.
     */
    private int newBlockCount(int blockIndex)
    {
        return blockIndex / BLOCK_SIZE * BLOCK_SIZE + BLOCK_SIZE;
    }

    public long get(int index)
    {
        if (index < 0)
            Assertions.fail();
        int blockIndex = index >> BLOCK_SHIFT;
        if (blockIndex < ints.length)
        {
            int[] blk = ints[blockIndex];
            if (blk != null)
                return blk[index & BLOCK_MASK];
        }
        if (blockIndex < longs.length)
        {
            long[] blk = longs[blockIndex];
            if (blk != null)
                return blk[index & BLOCK_MASK];
        }
        return 0;
    }

    public void add(int index, long delta)
    {
        set(index, get(index) + delta);
    }

    public void forEach(@NotNull IntLongProcedure executor)
    {
        int[][] ints = this.ints;
        long[][] longs = this.longs;
        int n = Math.max(ints.length, longs.length);
        int i = 0;
        int fromIndex = 0;
        while (i < n)
        {
            // Only one table has a block at a given index, so visiting ints and then longs still
            // yields indices in ascending order.
            if (i < ints.length)
            {
                int[] blk = ints[i];
                if (blk != null)
                    for (int b = 0; b < blk.length; b++)
                    {
                        int value = blk[b];
                        if (value != 0)
                            if (!executor.execute(fromIndex + b, value))
                                return;
                    }
            }
            if (i < longs.length)
            {
                long[] blk = longs[i];
                if (blk != null)
                    for (int b = 0; b < blk.length; b++)
                    {
                        long value = blk[b];
                        if (value != 0)
                            if (!executor.execute(fromIndex + b, value))
                                return;
                    }
            }
            i++;
            fromIndex += BLOCK_SIZE;
        }
    }

    public boolean hasValues()
    {
        BooleanFlag hasNonZeroValues = new BooleanFlag();
        forEach((index, value) -> {
            hasNonZeroValues.set(true);
            return false;
        });
        return hasNonZeroValues.get();
    }

    public int count()
    {
        IntCounter count = new IntCounter();
        // Counts nonzero entries from int blocks and long blocks alike.
        forEach((index, value) -> {
            count.increment();
            return true;
        });
        return count.get();
    }
}
