/*
 * Forwards heap data from a HeapBuffer to a shared HeapStore. Class lookups and every overridden
 * store method go straight to the target. Instance/class pairs from recordInstance are queued and
 * reach target.recordInstance only when flush runs. flush also moves this buffer's object, array,
 * reference and size totals into the target and resets them, so callers must call flush before the
 * target reflects this buffer's work.
 */
package com.alvero.g.d.reference;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapStore;
import com.alvero.g.allocation.ClassInfo;

public final class DelegatingHeapBuffer extends HeapBuffer {
    final HeapStore target;

    // Collects instance/class pairs and hands them to the target on flush.
    private final FlushWriter pairBuffer = new FlushWriter();

    /**
     * The base buffer is built with the target's context, so heap must be non-null before target
     * is even assigned.
     */
    public DelegatingHeapBuffer(@NotNull HeapStore heap) {
        super(heap.context);
        target = heap;
    }

    @Override
    public void flush() {
        // The base flush runs before the totals are moved, so anything it adds to these counters
        // is included in the transfer.
        super.flush();

        // Each total is added to the target and then zeroed, so a second flush adds only what was
        // counted since the first. For example, objectCount 3 moves 3 to the target, and a later
        // flush with no new objects adds 0.
        target.objectCount += objectCount;
        objectCount = 0;
        target.arrayCount += arrayCount;
        arrayCount = 0;
        target.referenceCount += referenceCount;
        referenceCount = 0;
        target.totalSize += totalSize;
        totalSize = 0L;

        // Queued pairs are handed over last, after the counters are already in the target.
        pairBuffer.flush();
    }

    @Override
    public ClassInfo getClassInfo(int classId) {
        return target.getClassInfo(classId);
    }

    @Override
    public boolean hasClassInfo(int classId) {
        return target.hasClassInfo(classId);
    }

    @Override
    public void recordInstance(int instance, int currentClass) {
        pairBuffer.add(instance, currentClass);
    }

    @Override
    public void storeObjects(int[] classIdBuffer, int[] instanceSizeBuffer, int objectCountBuffer) {
        target.storeObjects(classIdBuffer, instanceSizeBuffer, objectCountBuffer);
    }

    @Override
    public void storeArrays(int[] classIdBuffer, int[] instanceSizeBuffer, int objectCountBuffer) {
        target.storeArrays(classIdBuffer, instanceSizeBuffer, objectCountBuffer);
    }

    @Override
    public void storeClasses(int[] classIdBuffer, int[] instanceSizeBuffer, int objectCountBuffer) {
        target.storeClasses(classIdBuffer, instanceSizeBuffer, objectCountBuffer);
    }

    @Override
    public void storeObjectSizes(int[] classIdBuffer, long[] instanceSizeBuffer, int objectCountBuffer) {
        target.storeObjectSizes(classIdBuffer, instanceSizeBuffer, objectCountBuffer);
    }

    @Override
    public void storeArraySizes(int[] classIdBuffer, long[] instanceSizeBuffer, int objectCountBuffer) {
        target.storeArraySizes(classIdBuffer, instanceSizeBuffer, objectCountBuffer);
    }

    @Override
    public void storeFieldReferences(int[] classIdBuffer, int[] objectCountBuffer, int[] totalSizeBuffer, int instanceSizeBuffer) {
        target.storeFieldReferences(classIdBuffer, objectCountBuffer, totalSizeBuffer, instanceSizeBuffer);
    }

    @Override
    public void storeClassSizes(int[] classIdBuffer, long[] instanceSizeBuffer, int objectCountBuffer) {
        target.storeClassSizes(classIdBuffer, instanceSizeBuffer, objectCountBuffer);
    }

    @Override
    public void storeFieldValues(int[] classIdBuffer, int[] objectCountBuffer, int[] totalSizeBuffer, long[] instanceSizeBuffer, int arrayCountBuffer) {
        target.storeFieldValues(classIdBuffer, objectCountBuffer, totalSizeBuffer, instanceSizeBuffer, arrayCountBuffer);
    }

    @Override
    public void storeRoots(int[] classIdBuffer, int objectCountBuffer) {
        target.storeRoots(classIdBuffer, objectCountBuffer);
    }

    private final class FlushWriter extends HeapBuffer.PairBuffer {
        @Override
        protected void writePairs(int[] instanceBuffer, int[] currentClassBuffer, int objectCountBuffer) {
            // Only the first objectCountBuffer entries of the two parallel arrays are forwarded,
            // in order, one call per pair.
            for (int idx = 0; idx < objectCountBuffer; ++idx) {
                target.recordInstance(instanceBuffer[idx], currentClassBuffer[idx]);
            }
        }
    }
}
