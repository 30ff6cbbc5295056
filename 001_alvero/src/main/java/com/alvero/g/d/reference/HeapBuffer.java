package com.alvero.g.d.reference;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.ClassInfo;
import com.alvero.g.allocation.TypeSizes;

/**
 * Where a snapshot reader puts the objects it reads. Ids are dense, from 1. Each {@code store*}
 * call takes parallel arrays of which the first {@code count} entries are used:
 * <ul>
 * <li>{@code storeObjects/Arrays/Classes(ids, classIds, count)}: instances, arrays and class objects with their class;</li>
 * <li>{@code store*Sizes(ids, sizes, count)}: their shallow sizes;</li>
 * <li>{@code storeFieldReferences(ids, refCounts, refs, count)}: the reference slots, {@code refs} holding
 * {@code refCounts[i]} slots per object one after the other;</li>
 * <li>{@code storeFieldValues(ids, arrayLengths, flags, positions, count)}: the array length (-1 for a
 * non-array), {@link #EMPTY_INSTANCE} in flags, and the file position of the primitive data;</li>
 * <li>{@code storeRoots(classIds, count)}: the classes loaded in the snapshot.</li>
 * </ul>
 * The counters add up what was stored.
 */
public abstract class HeapBuffer {
  public static final int EMPTY_INSTANCE = 1;

  @NotNull
  public final TypeSizes context;
  public int objectCount;
  public int arrayCount;
  public long referenceCount;
  public long totalSize;

  protected HeapBuffer(@NotNull TypeSizes context) {
    this.context = context;
  }

  public void flush() {
  }

  public abstract ClassInfo getClassInfo(int classId);

  public abstract boolean hasClassInfo(int classId);

  /**
   * Counts the instance as one of its class.
   */
  public abstract void recordInstance(int instance, int currentClass);

  public abstract void storeObjects(int[] ids, int[] classIds, int count);

  public abstract void storeArrays(int[] ids, int[] classIds, int count);

  public abstract void storeClasses(int[] ids, int[] classIds, int count);

  public abstract void storeObjectSizes(int[] ids, long[] sizes, int count);

  public abstract void storeArraySizes(int[] ids, long[] sizes, int count);

  public abstract void storeClassSizes(int[] ids, long[] sizes, int count);

  public abstract void storeFieldReferences(int[] ids, int[] refCounts, int[] refs, int count);

  public abstract void storeFieldValues(int[] ids, int[] arrayLengths, int[] flags, long[] positions, int count);

  public abstract void storeRoots(int[] classIds, int count);

  /**
   * Collects int pairs and writes them in batches.
   */
  public abstract static class PairBuffer {
    private final int[] first = new int[4096];
    private final int[] second = new int[4096];
    private int count;

    public void add(int a, int b) {
      first[count] = a;
      second[count] = b;
      if (++count == first.length) flush();
    }

    public void flush() {
      if (count > 0) writePairs(first, second, count);
      count = 0;
    }

    protected abstract void writePairs(int[] first, int[] second, int count);
  }
}
