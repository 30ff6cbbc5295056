/*
 * Finds the reference classes of a heap (subclasses of java.lang.ref.Reference with a referent
 * instance field) and records each class's referent field index. The constructor must see every
 * class id first: it fills four ReferenceTypeSet tables and finds the static unfinalized slot of
 * java.lang.ref.Finalizer. After that, shouldKeepEdge and isFinalizerEdge classify a single
 * (object, slot) edge, and getFlags and collectKeptRefs list referent slots. applyRefPolicy zeroes
 * referent slots in the ReferenceIndex according to three boolean properties.
 */
package com.alvero.g.d.reference;

import collections.primitive.IntKeyMap;
import primitive.collections.IntList;

import com.alvero.contract.Assertions;
import com.alvero.model.FieldInfo;
import com.alvero.util.Properties;
import com.alvero.g.allocation.ClassInfo;

public final class ReferenceKeeper {
    private final ReferenceTypeSet referenceMatcher = new ReferenceTypeSet("java.lang.ref.Reference");
    private final ReferenceTypeSet weakRefMatcher = new ReferenceTypeSet("java.lang.ref.WeakReference");
    private final ReferenceTypeSet softRefMatcher = new ReferenceTypeSet("java.lang.ref.SoftReference");
    private final ReferenceTypeSet finalRefMatcher = new ReferenceTypeSet("java.lang.ref.FinalReference");

    /**
     * Class id of java.lang.ref.Finalizer, or 0 until found. Together with unfinalizedOffset
     * (static field index + 5) it names the one static edge handled like a referent.
     */
    public int unfinalizedRef;
    public int unfinalizedOffset;
    /**
     * Parallel arrays of class id and slot, set only by getFlags.
     */
    public int[] classIds;
    public int[] refIndices;

    private final ReferenceIndex heap;


    public ReferenceKeeper(int[] classIds, ReferenceIndex index) {
        heap = index;
        int[] ids = classIds;
        int idCount = classIds.length;

        for (int pos = 0; pos < idCount; ++pos) {
            int id = ids[pos];
            // The && chain evaluates left to right: WeakReference is tried only for Reference
            // subclasses, SoftReference only if not weak, and FinalReference only if neither. A
            // class therefore lands in at most one of the weak, soft and final tables. The
            // Finalizer scan runs only for final-reference classes and stops once unfinalizedRef
            // is nonzero.
            if (referenceMatcher.tryRegister(id) && !weakRefMatcher.tryRegister(id) && !softRefMatcher.tryRegister(id)
                    && finalRefMatcher.tryRegister(id) && unfinalizedRef == 0) {
                ClassInfo ci = index.getClassInfo(id);
                if ("java.lang.ref.Finalizer".equals(ci.getName())) {
                    for (int i = 0; i < ci.getStaticFieldCount(); ++i) {
                        FieldInfo field = ci.getStaticField(i);
                        if (field == null) {
                            Assertions.fail();
                        }

                        if ("unfinalized".equals(field.getName())) {
                            unfinalizedRef = id;
                            // Static field index i maps to slot i + 5, as in HeapLookups' static
                            // reads.
                            unfinalizedOffset = i + 5;
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Fills classIds and refIndices with the edges that strong reachability does not follow: the
     * referent slots of all reference classes and last, when there is one, the Finalizer class's
     * unfinalized slot, which the returned flag 1 announces. Soft referents stay unfollowed with
     * softOverPending too: what only a soft reference reaches is soft reachable, not pending.
     */
    public int getFlags(boolean softOverPending) {
        int[] pairs = collectKeptRefs(false);
        // For example, three registered reference classes plus a found Finalizer give pairs of
        // length 6 and count 4, with Finalizer in the last position.
        int count = pairs.length / 2 + (unfinalizedRef != 0 ? 1 : 0);
        classIds = new int[count];
        refIndices = new int[count];
        for (int i = 0; i < pairs.length / 2; i++) {
            classIds[i] = pairs[2 * i];
            refIndices[i] = pairs[2 * i + 1];
        }
        if (unfinalizedRef == 0) return 0;
        classIds[count - 1] = unfinalizedRef;
        refIndices[count - 1] = unfinalizedOffset;
        return 1;
    }

    /**
     * Returns a flat array of classId, slot pairs, where slot is the referent field index + 1,
     * matching matchesReferent. With keepSoftRefs true, classes in the soft table are left out.
     * Order follows refTable iteration.
     */
    public int[] collectKeptRefs(boolean keepSoftRefs) {
        final IntList refSet = new IntList();
        referenceMatcher.refTable.forEachEntry((classId, objectId) -> {
            if (objectId == null) {
                Assertions.fail();
            }

            if (keepSoftRefs && softRefMatcher.refTable.containsKey(classId)) {
                return true;
            } else {
                refSet.add(classId);
                refSet.add(objectId + 1);
                return true;
            }
        });
        return refSet.toArray();
    }

    /**
     * False exactly for a referent slot of a registered reference class or for the unfinalized
     * static slot.
     */
    public boolean shouldKeepEdge(int objectId, int offset) {
        return !referenceMatcher.matchesReferent(objectId, offset) && (objectId != unfinalizedRef || offset != unfinalizedOffset);
    }

    /**
     * True for a FinalReference subclass's referent slot or for the unfinalized slot.
     */
    public boolean isFinalizerEdge(int objectId, int offset) {
        return finalRefMatcher.matchesReferent(objectId, offset) || objectId == unfinalizedRef && offset == unfinalizedOffset;
    }

    void applyRefPolicy() {
        // Each property defaults to true, so nothing is written unless at least one is set false.
        boolean keepWeak = Properties.getBoolean("yjp.keep.weak.refs", true);
        boolean keepSoft = Properties.getBoolean("yjp.keep.soft.refs", true);
        boolean keepFinal = Properties.getBoolean("yjp.keep.finalizer.refs", true);
        if (!keepSoft || !keepWeak || !keepFinal) {
            // clear the referent slot of every reference whose kind is not kept
            for (int idx = 1; idx < heap.getObjectCount(); ++idx) {
                int oClass = heap.getClassId(idx);
                Integer offset = null;
                // Tables are checked weak, then soft, then final; since a class sits in at most
                // one of them, at most one lookup can hit. The loop starts at index 1, so index 0
                // is never visited.
                if (!keepWeak) {
                    offset = weakRefMatcher.refTable.get(oClass);
                }

                if (offset == null && !keepSoft) {
                    offset = softRefMatcher.refTable.get(oClass);
                }

                if (offset == null && !keepFinal) {
                    offset = finalRefMatcher.refTable.get(oClass);
                }

                if (offset != null) {
                    // The table holds the raw field index, so the slot written is index + 1, the
                    // same slot matchesReferent tests.
                    heap.setReference(idx, 0, offset + 1);
                }
            }

            if (!keepFinal && unfinalizedRef != 0) {
                // The Finalizer class's static unfinalized slot is cleared too when finalizer
                // references are not kept.
                heap.setReference(unfinalizedRef, 0, unfinalizedOffset);
            }

        }
    }

    /**
     * Compares the class's own name first, then recurses up superclass ids until a name matches or
     * the id is 0, so a class counts as matching its own name.
     */
    private boolean hasSuperclassNamed(int classId, String name) {
        ClassInfo ci = heap.getClassInfo(classId);
        if (name.equals(ci.getName())) {
            return true;
        } else {
            int superClassId = ci.getSuperclassId();
            return superClassId == 0 ? false : hasSuperclassNamed(superClassId, name);
        }
    }

    private final class ReferenceTypeSet {
        /**
         * Maps a class id to the unadjusted index of its referent instance field.
         */
        private final IntKeyMap<Integer> refTable;
        private final String className;

        public ReferenceTypeSet(String className) {
            this.className = className;
            refTable = new IntKeyMap();
        }

        /**
         * Registers the class only if className is the class itself or a superclass and a referent
         * instance field exists; otherwise returns false and leaves the table unchanged.
         */
        public boolean tryRegister(int classId) {
            if (!hasSuperclassNamed(classId, className)) {
                return false;
            } else {
                ClassInfo ci = heap.getClassInfo(classId);
                int offset = ci.getInstanceFieldIndex("referent");
                if (offset < 0) {
                    return false;
                } else {
                    refTable.put(classId, offset);
                    return true;
                }
            }
        }

        /**
         * Looks up the object's class and matches only slot refOffset + 1; objects of unregistered
         * classes never match.
         */
        public boolean matchesReferent(int objectId, int offset) {
            int oClass = heap.getClassId(objectId);
            Integer refOffset = refTable.get(oClass);
            if (refOffset != null && refOffset + 1 == offset) {
                return true;
            } else {
                return false;
            }
        }
    }

}
