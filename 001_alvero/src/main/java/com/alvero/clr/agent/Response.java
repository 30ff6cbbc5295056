/*
 * Generic agent reply holding an error message and a typed result, each of which may be null;
 * results are limited to AgentResult subclasses.
 */
package com.alvero.clr.agent;

import com.google.gson.annotations.SerializedName;
import com.alvero.contract.Nullable2;
import com.alvero.clr.JsonModel;

@JsonModel
public class Response<T extends AgentResult> {
  @SerializedName("error")
  @Nullable2
  public final String error;
  @SerializedName("result")
  @Nullable2
  public final T result;

  public Response(@Nullable2 String error, @Nullable2 T result) {
    this.error = error;
    this.result = result;
  }
}
