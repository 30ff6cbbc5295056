/*
 * Holds one modes message that setModes replaces whole and merge updates field by field; every
 * method synchronizes on the table, so a reader never sees a half-applied merge.
 */
package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.ProfilingModeTableProto;

/**
 * The profiling modes a session's data was recorded in.
 */
public final class ModeTable {
  @NotNull private ProfilingModeTableProto modes = ProfilingModeTableProto.getDefaultInstance();

  public synchronized void setModes(@NotNull ProfilingModeTableProto modes) {
    this.modes = modes;
  }

  @NotNull
  public synchronized ProfilingModeTableProto getModes() {
    return modes;
  }

  /**
   * Takes over the modes that update sets to something other than off.
   */
  public synchronized void merge(@NotNull ProfilingModeTableProto.Builder update) {
    // Protobuf messages are immutable, so the merge works on a builder copy and publishes the new
    // message only at the end.
    ProfilingModeTableProto.Builder result = modes.toBuilder();
    // Enum number 0 keeps the current mode: an update that sets only the CPU mode leaves the other
    // four as they were.
    if (update.getCpuModeValue() != 0) {
      result.setCpuMode(update.getCpuMode());
    }
    if (update.getThreadModeValue() != 0) {
      result.setThreadMode(update.getThreadMode());
    }
    if (update.getAllocModeValue() != 0) {
      result.setAllocMode(update.getAllocMode());
    }
    if (update.getExceptionModeValue() != 0) {
      result.setExceptionMode(update.getExceptionMode());
    }
    if (update.getMonitorModeValue() != 0) {
      result.setMonitorMode(update.getMonitorMode());
    }
    modes = result.build();
  }
}
