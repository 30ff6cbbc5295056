package com.alvero.method;

import com.alvero.annotations.Nullable;
import com.alvero.types.ClassRef;

/**
 * A thread found blocked in a deadlock: the lock it waits for and the thread that owns it.
 */
public final class DeadlockRecord {
  public final int threadIndex;
  /**
   * 0 when the owner is unknown.
   */
  public final int ownerIndex;
  /**
   * The frame the blocked thread's stack ends in.
   */
  public final int stackIndex;
  public final long detectedAtNs;
  @Nullable public final ClassRef lockClass;
  public final long lockId;

  public DeadlockRecord(int threadIndex, int ownerIndex, int stackIndex, long detectedAtNs,
                        @Nullable ClassRef lockClass, long lockId) {
    this.threadIndex = threadIndex;
    this.ownerIndex = ownerIndex;
    this.stackIndex = stackIndex;
    this.detectedAtNs = detectedAtNs;
    this.lockClass = lockClass;
    this.lockId = lockId;
  }
}
