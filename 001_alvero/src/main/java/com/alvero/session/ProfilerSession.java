package com.alvero.session;

import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.GetAgentInfoResponse;

/**
 * A connection to a profiling agent: what the agent told about itself and the port it listens on.
 */
public final class ProfilerSession {
  @NotNull private final GetAgentInfoResponse agentInfo;
  private final int port;

  public ProfilerSession(@NotNull GetAgentInfoResponse agentInfo, int port) {
    this.agentInfo = agentInfo;
    this.port = port;
  }

  @NotNull
  public GetAgentInfoResponse getAgentInfo() {
    return agentInfo;
  }

  public int getPort() {
    return port;
  }
}
