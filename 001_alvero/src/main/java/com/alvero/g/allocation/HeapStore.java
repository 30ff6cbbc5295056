/*
 * Receives a loader's batched callbacks and files their data by object id. Each store method reads
 * the first count entries of its parallel arrays. Per-id tables sized by capacity hold class ids,
 * reference lists, array lengths, data positions, empty flags and shallow sizes. The class, array
 * and size counters, with the counters inherited from HeapBuffer, feed describe, and root class
 * ids gather in a growable array.
 */
package com.alvero.g.allocation;

import collections.primitive.IntIntMap;
import collections.primitive.IntKeyMap;
import collections.primitive.LongKeyMap;
import com.alvero.annotations.NotNull;
import com.alvero.g.d.reference.HeapBuffer;
import com.alvero.method.sets.BitSetFactory;
import com.alvero.method.sets.BitSetView;
import com.alvero.util.ClassMap;

import java.util.Arrays;

/**
 * A loaded snapshot's objects before {@link HeapSnapshot} takes them over: the graph in
 * {@link #nativeStore}, the class of every object, the classes, shallow sizes and empty flags.
 */
public final class HeapStore extends HeapBuffer {
  public final boolean littleEndian;
  @NotNull
  public final NativeStore nativeStore;
  /**
   * Class id of each object, indexed by object id; an id at or above capacity makes the writes in
   * storeObjects throw.
   */
  public int[] classIds;
  @NotNull
  public final ClassMap<ClassInfo> classesById = new ClassMap<>();
  @NotNull
  public final IntKeyMap<LocationInfo> locationsById = new IntKeyMap<>();
  @NotNull
  public final LongKeyMap<TypeKey> typesById = new LongKeyMap<>();
  @NotNull
  public final IntIntMap secondaryIdMap = new IntIntMap();
  @NotNull
  public final IntIntMap forwardIdMap = new IntIntMap();
  @NotNull
  public final IntKeyMap<int[]> refArrays = new IntKeyMap<>();
  @NotNull
  public final IntKeyMap<int[]> publicRefArrays = new IntKeyMap<>();
  @NotNull
  public final BitSetView<?> emptyFlags;
  @NotNull
  public final PackedSizeMap shallowSizes;
  /**
   * Only the first rootClassCount entries are valid; storeRoots grows the array past its initial
   * 64.
   */
  private int[] rootClassIds = new int[64];
  private int rootClassCount;
  private int classCount;
  private long classSize;
  private long arraySize;

  /**
   * Ids run from 1 to {@code capacity - 1}; id 0 is null.
   */
  public HeapStore(int capacity, int refCapacity, long signature, @NotNull TypeSizes typeSizes, boolean littleEndian,
                   @NotNull BitSetFactory bitSetFactory) {
    super(typeSizes);
    this.littleEndian = littleEndian;
    nativeStore = new NativeStore(capacity, refCapacity, signature);
    classIds = new int[capacity];
    emptyFlags = new BitSetView<>(bitSetFactory, 1, capacity);
    shallowSizes = new PackedSizeMap(capacity);
    // Starts at 1 because id 0 stands for null, which is why describe prints objectCount - 1.
    objectCount = 1;
  }

  @NotNull
  public TypeSizes getTypeSizes() {
    return context;
  }

  public int getClassId(int id) {
    return classIds[id];
  }

  @NotNull
  public int[] getRootClassIds() {
    // A trimmed copy, so the spare slots past rootClassCount never reach callers.
    return Arrays.copyOf(rootClassIds, rootClassCount);
  }

  @NotNull
  public String describe() {
    return "objects: " + (objectCount - 1) + " (arrays: " + arrayCount + ", size " + arraySize + "; classes: " + classCount +
      ", size " + classSize + "), references: " + referenceCount + ", total size: " + totalSize;
  }

  @Override
  public ClassInfo getClassInfo(int classId) {
    return classesById.get(classId);
  }

  @Override
  public boolean hasClassInfo(int classId) {
    return classesById.get(classId) != null;
  }

  @Override
  public void recordInstance(int instance, int currentClass) {
    ClassInfo info = classesById.get(currentClass);
    // An instance of a class that has no ClassInfo yet is not counted.
    if (info != null) info.instanceCount++;
  }

  @Override
  public void storeObjects(int[] ids, int[] classIds, int count) {
    // A repeated id keeps the last class id written for it.
    for (int i = 0; i < count; i++) this.classIds[ids[i]] = classIds[i];
  }

  @Override
  public void storeArrays(int[] ids, int[] classIds, int count) {
    storeObjects(ids, classIds, count);
  }

  @Override
  public void storeClasses(int[] ids, int[] classIds, int count) {
    storeObjects(ids, classIds, count);
    // Class objects get a class id like any other object and are also counted for describe.
    classCount += count;
  }

  @Override
  public void storeObjectSizes(int[] ids, long[] sizes, int count) {
    for (int i = 0; i < count; i++) shallowSizes.put(ids[i], sizes[i]);
  }

  @Override
  public void storeArraySizes(int[] ids, long[] sizes, int count) {
    storeObjectSizes(ids, sizes, count);
    // Array sizes go both into the shallow size map and into the arraySize total.
    for (int i = 0; i < count; i++) arraySize += sizes[i];
  }

  @Override
  public void storeClassSizes(int[] ids, long[] sizes, int count) {
    storeObjectSizes(ids, sizes, count);
    // As with arrays, the sizes are also summed into classSize.
    for (int i = 0; i < count; i++) classSize += sizes[i];
  }

  @Override
  public void storeFieldReferences(int[] ids, int[] refCounts, int[] refs, int count) {
    // refs holds every object's references back to back, and from marks where the current object's
    // run begins: refCounts {2, 3} gives ids[0] refs[0..1] and ids[1] refs[2..4].
    int from = 0;
    for (int i = 0; i < count; i++) {
      nativeStore.setRefs(ids[i], refs, from, refCounts[i]);
      from += refCounts[i];
    }
  }

  @Override
  public void storeFieldValues(int[] ids, int[] arrayLengths, int[] flags, long[] positions, int count) {
    for (int i = 0; i < count; i++) {
      int id = ids[i];
      nativeStore.arrayLengths[id] = arrayLengths[i];
      nativeStore.dataPositions[id] = positions[i];
      // Only the EMPTY_INSTANCE bit of flags is read here.
      if ((flags[i] & EMPTY_INSTANCE) != 0) emptyFlags.mark(id);
    }
  }

  @Override
  public void storeRoots(int[] classIds, int count) {
    // Grows to the needed size or to double the length, whichever is larger: 60 stored plus 10 new
    // in 64 slots becomes 128 slots.
    if (rootClassCount + count > rootClassIds.length) {
      rootClassIds = Arrays.copyOf(rootClassIds, Math.max(rootClassCount + count, rootClassIds.length * 2));
    }
    System.arraycopy(classIds, 0, rootClassIds, rootClassCount, count);
    rootClassCount += count;
  }
}
