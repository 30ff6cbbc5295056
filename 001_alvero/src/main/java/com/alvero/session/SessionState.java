/*
 * Wraps an agent state message and answers questions about it, reading each profiling mode from
 * the message's modes part and telemetry from its top level. Each is…Profiling check is true for
 * any mode value other than that kind's OFF constant. Both fields are final and set once, so a
 * state never changes after it is built.
 */
package com.alvero.session;

import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.AgentStateProto;
import com.alvero.protocol.generated.AllocationProfilingMode;
import com.alvero.protocol.generated.CpuProfilingMode;
import com.alvero.protocol.generated.ExceptionProfilingMode;
import com.alvero.protocol.generated.MonitorProfilingMode;
import com.alvero.protocol.generated.TelemetryMode;
import com.alvero.protocol.generated.ThreadProfilingMode;

/**
 * What a profiler agent last told about its profiling modes, or NOT_CONNECTED for a model without
 * a live agent.
 */
public final class SessionState {
  /**
   * Built from the message's default instance with connected false, so its getters report the
   * protocol's default field values.
   */
  @NotNull public static final SessionState NOT_CONNECTED = new SessionState(AgentStateProto.getDefaultInstance(), false);

  @NotNull private final AgentStateProto proto;
  private final boolean connected;

  /**
   * Package-private, so only this package builds states from a received message; the message is
   * held as given.
   */
  SessionState(@NotNull AgentStateProto proto, boolean connected) {
    this.proto = proto;
    this.connected = connected;
  }

  @NotNull
  AgentStateProto getProto() {
    return proto;
  }

  public boolean isConnected() {
    return connected;
  }

  @NotNull
  public CpuProfilingMode getCpuProfilingMode() {
    return proto.getModes().getCpuMode();
  }

  @NotNull
  public ThreadProfilingMode getThreadProfilingMode() {
    return proto.getModes().getThreadMode();
  }

  @NotNull
  public AllocationProfilingMode getAllocationMode() {
    return proto.getModes().getAllocMode();
  }

  public boolean isCpuProfiling() {
    // Any value but CPU_MODE_OFF counts as profiling, whatever mode it names.
    return getCpuProfilingMode() != CpuProfilingMode.CPU_MODE_OFF;
  }

  public boolean isThreadProfiling() {
    return getThreadProfilingMode() != ThreadProfilingMode.THREAD_MODE_OFF;
  }

  public boolean isAllocationProfiling() {
    return getAllocationMode() != AllocationProfilingMode.ALLOC_MODE_OFF;
  }

  public boolean isExceptionProfiling() {
    return proto.getModes().getExceptionMode() != ExceptionProfilingMode.EXCEPTION_MODE_OFF;
  }

  public boolean isMonitorProfiling() {
    return proto.getModes().getMonitorMode() != MonitorProfilingMode.MONITOR_MODE_OFF;
  }

  /**
   * Read from the top level of the message, not from its modes part as the other checks are.
   */
  public boolean isTelemetryEnabled() {
    return proto.getTelemetryMode() != TelemetryMode.TELEMETRY_MODE_OFF;
  }

  /**
   * True once the agent had a failure of its own.
   */
  public boolean hasInternalError() {
    return proto.getInternalError();
  }
}
