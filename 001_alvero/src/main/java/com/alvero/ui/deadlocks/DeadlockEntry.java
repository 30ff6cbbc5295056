/*
 * Immutable record of one deadlock entry: a thread, a frame number, a time in nanoseconds and an
 * optional stack. Only code in this package can build one.
 */
package com.alvero.ui.deadlocks;

import com.alvero.method.FinalizerInfo;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

public final class DeadlockEntry {
   @NotNull private final FinalizerInfo thread;
   private final int frame;
   private final long timeNs;
   /**
    * Package-visible with no getter; may be null.
    */
   @Nullable final StackInfo stack;

   DeadlockEntry(@NotNull FinalizerInfo thread, int frame, long timeNs, @Nullable StackInfo trace) {
      this.thread = thread;
      this.frame = frame;
      this.timeNs = timeNs;
      this.stack = trace;
   }

   @NotNull
   public FinalizerInfo getThread() {
      return this.thread;
   }

   public int getFrame() {
      return this.frame;
   }

   public long getTimeNs() {
      return this.timeNs;
   }
}
