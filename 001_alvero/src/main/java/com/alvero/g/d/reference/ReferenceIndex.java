package com.alvero.g.d.reference;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.ClassInfo;
import com.alvero.g.allocation.HeapSnapshot;

/**
 * The reference slots of the objects of a snapshot, and their classes.
 */
public interface ReferenceIndex {
  @NotNull
  static ReferenceIndex of(@NotNull HeapSnapshot snapshot) {
    return snapshot;
  }

  int getRefCount(int id);

  int getReference(int id, int index);

  void setReference(int id, int ref, int index);

  long getNativeHandle();

  ClassInfo getClassInfo(int classId);

  int getClassId(int id);

  int getObjectCount();
}
