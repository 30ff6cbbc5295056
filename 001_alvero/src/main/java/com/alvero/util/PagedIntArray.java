/*
 * Sparse int array that splits indices into blocks of 1024 slots and allocates a block only when a
 * nonzero value is first written into it. Reads of unwritten slots, of unallocated blocks and of
 * indices at or past size return 0. Size is one past the highest index ever set, even when the
 * value set was 0. The block table grows on demand, and forEach visits only nonzero entries in
 * ascending index order, which hasValues and count build on.
 */
package com.alvero.util;

import collections.primitive.IntLongProcedure;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.util.Arrays;

public final class PagedIntArray
{
    private static final int BLOCK_SHIFT = 10;
    private static final int BLOCK_SIZE = 1 << BLOCK_SHIFT;
    private static final int BLOCK_MASK = BLOCK_SIZE - 1;

    private @Nullable int[][] blocks;
    /**
     * Number of indices the current block table is sized for, a multiple of 1024 unless capped at
     * Integer.MAX_VALUE.
     */
    int capacity;
    private int size;

    public PagedIntArray(int size)
    {
        if (size < 0)
            throw new IllegalIndexException(size);
        // The argument only presizes: 1500 gives (1500 / 1024 + 1) * 1024 = 2048 and 0 gives 1024,
        // while size stays 0.
        capacity = (size / BLOCK_SIZE + 1) * BLOCK_SIZE;
    }

    public final void clear()
    {
        size = 0;
        blocks = null;
    }

    public void set(int index, int value)
    {
        if (index < 0)
            throw new IllegalIndexException(index);
        // For index 2500 the block is 2 and the offset is 2500 - 2048 = 452.
        int block = index >> BLOCK_SHIFT;
        int offset = index & BLOCK_MASK;
        if (index >= capacity)
        {
            // Grows to about 1.5 times the needed block number, or 1.1 times from index
            // 100,000,000 on; with capacity 2048 and index 5000 (block 4), the table gets 4 * 3 /
            // 2 + 1 = 7 blocks and capacity becomes 7168.
            int newSize = index < 100000000 ? block * 3 / 2 + 1 : (int) (block * 1.1);
            // Multiplying as long keeps the product from overflowing before it is capped.
            int newCapacity = (int) Math.min(newSize * (long) BLOCK_SIZE, Integer.MAX_VALUE);
            if (blocks != null)
                blocks = Arrays.copyOfRange(blocks, 0, newSize);
            capacity = newCapacity;
        }
        if (blocks == null)
        {
            // Storing 0 where no storage exists only moves size, so zeros never allocate memory.
            if (value == 0)
            {
                ensureSize(index);
                return;
            }
            blocks = new int[capacity / BLOCK_SIZE + 1][];
        }
        int[] blk = blocks[block];
        if (blk == null)
        {
            if (value == 0)
            {
                ensureSize(index);
                return;
            }
            blk = new int[BLOCK_SIZE];
            blocks[block] = blk;
        }
        blk[offset] = value;
        ensureSize(index);
    }

    public int size()
    {
        return size;
    }

    public void ensureSize(int index)
    {
        if (index >= size)
            size = index + 1;
    }

    public int get(int index)
    {
        if (index < 0)
            throw new IllegalIndexException(index);
        // An index past size reads 0 without touching the table.
        if (index >= size)
            return 0;
        int block = index >> BLOCK_SHIFT;
        int[] blk;
        return blocks != null && (blk = blocks[block]) != null ? blk[index & BLOCK_MASK] : 0;
    }

    public void increment(int index, int delta)
    {
        set(index, get(index) + delta);
    }

    /**
     * Reports storage use into the caller's counters: blocksCount is -1 while no table exists, and
     * bytes grows by 4 per table slot plus 4 per slot of each allocated block, with object headers
     * not counted.
     */
    public void collectStats(@NotNull IntCounter capacity, @NotNull IntCounter blocksCount,
        @NotNull IntCounter usedBlocks, @NotNull ByteCounter bytes)
    {
        capacity.set(this.capacity);
        usedBlocks.set(0);
        int[][] blocks = this.blocks;
        if (blocks != null)
        {
            blocksCount.set(blocks.length);
            bytes.add(blocks.length * 4L);
            for (int[] blk : blocks)
            {
                if (blk != null)
                {
                    usedBlocks.increment();
                    bytes.add(blk.length * 4L);
                }
            }
        }
        else
        {
            blocksCount.set(-1);
        }
    }

    public void forEach(@NotNull IntLongProcedure executor)
    {
        int[][] blocks = this.blocks;
        int n = blocks != null ? blocks.length : 0;
        int i = 0;
        int fromIndex = 0;
        // fromIndex stays equal to i * 1024, the array index of each block's first slot.
        while (i < n)
        {
            int[] blk = blocks[i];
            if (blk != null)
                for (int b = 0; b < blk.length; b++)
                {
                    int value = blk[b];
                    if (value != 0)
                        if (!executor.execute(fromIndex + b, value))
                            return;
                }
            i++;
            fromIndex += BLOCK_SIZE;
        }
    }

    public boolean hasValues()
    {
        BooleanFlag hasNonZeroValues = new BooleanFlag();
        // Returning false from the first call ends the walk at the first nonzero value found.
        forEach((index, value) -> {
            hasNonZeroValues.set(true);
            return false;
        });
        return hasNonZeroValues.get();
    }

    public int count()
    {
        IntCounter count = new IntCounter();
        forEach((index, value) -> {
            count.increment();
            return true;
        });
        return count.get();
    }
}
