/*
 * Argument holding just an options string, used by the IIS and global profiling enable commands.
 */
package com.alvero.clr.agent;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.clr.JsonModel;

@JsonModel
public class OptionsRequest {
  @SerializedName("options")
  @NotNull
  private final String myOptions;

  public OptionsRequest(@NotNull String options) {
    myOptions = options;
  }
}
