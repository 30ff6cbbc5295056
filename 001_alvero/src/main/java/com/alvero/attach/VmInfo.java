package com.alvero.attach;

import com.google.gson.annotations.SerializedName;
import com.alvero.clr.JsonModel;
import com.alvero.contract.Nullable2;

/**
 * A running virtual machine that the profiler can attach to.
 */
@JsonModel
public class VmInfo {
  @SerializedName("pid")
  public int pid;

  @SerializedName("name")
  @Nullable2
  public String name;
}
