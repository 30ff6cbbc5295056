/*
 * Argument of the attach command: the target process id and an options string, written to JSON
 * under the keys "pid" and "options".
 */
package com.alvero.clr.agent;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.clr.JsonModel;

@JsonModel
public class AttachRequest {
  @SerializedName("pid")
  private final int myPid;

  @SerializedName("options")
  @NotNull
  private final String myOptions;

  public AttachRequest(int pid, @NotNull String options) {
    myPid = pid;
    myOptions = options;
  }
}
