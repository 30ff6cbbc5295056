/*
 * Groups the CPU and allocation profiling modes by the data each yields: sampling, invocation
 * counts, a call tree or allocations. The checks build on one another, since isSampling and
 * isCallCounting decide what countsInvocations and hasCallTree return.
 */
package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.AllocationProfilingMode;
import com.alvero.protocol.generated.CpuProfilingMode;

public final class ProfilingModes {
  private ProfilingModes() {
  }

  public static boolean isSampling(@NotNull CpuProfilingMode mode) {
    // Three modes sample: plain sampling and the two async ones; tracing and every other mode give
    // false.
    return mode == CpuProfilingMode.CPU_MODE_SAMPLING
        || mode == CpuProfilingMode.CPU_MODE_ASYNC_SAMPLING_CPU
        || mode == CpuProfilingMode.CPU_MODE_ASYNC_SAMPLING_PERIODIC;
  }

  public static boolean isCallCounting(@NotNull CpuProfilingMode mode) {
    return mode == CpuProfilingMode.CPU_MODE_CALL_COUNTING;
  }

  /**
   * Tracing and call counting record each invocation.
   */
  public static boolean countsInvocations(@NotNull CpuProfilingMode mode) {
    return mode == CpuProfilingMode.CPU_MODE_TRACING || isCallCounting(mode);
  }

  /**
   * Every mode but call counting and off records stacks.
   */
  public static boolean hasCallTree(@NotNull CpuProfilingMode mode) {
    // Tracing plus the three sampling modes.
    return mode == CpuProfilingMode.CPU_MODE_TRACING || isSampling(mode);
  }

  public static boolean hasAllocations(@NotNull AllocationProfilingMode mode) {
    // UNRECOGNIZED, which protobuf gives for an enum number this code does not know, counts as no
    // allocations, as off does.
    return mode != AllocationProfilingMode.ALLOC_MODE_OFF && mode != AllocationProfilingMode.UNRECOGNIZED;
  }
}
