package com.alvero.remote.host;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.remote.AuthParams;
import com.alvero.remote.PortEndpoint;

/**
 * Where the host's SSH server is, how to sign in to it, and where the runtimes on that host are.
 */
public final class HostController {
  @SerializedName("paths")
  @NotNull
  private final RuntimePaths runtimePaths;

  @SerializedName("endPoint")
  @NotNull
  private final PortEndpoint endPoint;

  @SerializedName("auth")
  @NotNull
  private final AuthParams authParams;

  public HostController(@NotNull RuntimePaths runtimePaths, @NotNull PortEndpoint endPoint, @NotNull AuthParams authParams) {
    this.runtimePaths = runtimePaths;
    this.endPoint = endPoint;
    this.authParams = authParams;
  }
}
