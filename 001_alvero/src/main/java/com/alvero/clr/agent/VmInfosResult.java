/*
 * Agent result listing virtual machines as VmInfo entries under the JSON key "vmInfos"; the array
 * itself is marked non-null.
 */
package com.alvero.clr.agent;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.attach.VmInfo;
import com.alvero.clr.JsonModel;

@JsonModel
public class VmInfosResult extends AgentResult {
  @SerializedName("vmInfos")
  @NotNull
  public VmInfo[] vmInfos;

  public VmInfosResult(@NotNull VmInfo[] vmInfos) {
    this.vmInfos = vmInfos;
  }
}
