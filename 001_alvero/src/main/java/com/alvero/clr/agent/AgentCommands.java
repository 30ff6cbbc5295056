/*
 * Describes the commands that can be sent to the CLR agent as one JSON object whose keys are
 * command names and whose values carry each command's arguments. Every field is marked nullable,
 * so a message names a command by filling in its field and leaving the others null.
 */
package com.alvero.clr.agent;

import com.google.gson.annotations.SerializedName;
import com.alvero.contract.Nullable2;
import com.alvero.clr.JsonModel;

@JsonModel
public class AgentCommands {
  /**
   * Attaching needs a target process id and an options string, carried by AttachRequest.
   */
  @SerializedName("attachToVm")
  @Nullable2
  public AttachRequest attachToVm;

  @SerializedName("getVmInfos")
  @Nullable2
  public EmptyRequest getVmInfos;

  @SerializedName("iisIsInstalled")
  @Nullable2
  public EmptyRequest iisIsInstalled;

  @SerializedName("iisIsProfilingEnabled")
  @Nullable2
  public EmptyRequest iisIsProfilingEnabled;

  @SerializedName("iisProfilingDisable")
  @Nullable2
  public EmptyRequest iisProfilingDisable;

  @SerializedName("iisProfilingEnable")
  @Nullable2
  public OptionsRequest iisProfilingEnable;

  @SerializedName("enableGlobalProfiling")
  @Nullable2
  public OptionsRequest enableGlobalProfiling;

  @SerializedName("disableGlobalProfiling")
  @Nullable2
  public EmptyRequest disableGlobalProfiling;

  @SerializedName("isGlobalProfilingEnabled")
  @Nullable2
  public EmptyRequest isGlobalProfilingEnabled;

  @SerializedName("isAgentRegistered")
  @Nullable2
  public EmptyRequest isAgentRegistered;

  @SerializedName("isEtwSessionRunning")
  @Nullable2
  public EmptyRequest isEtwSessionRunning;
}
