/*
 * Agent result carrying a single yes-or-no answer under the JSON key "result".
 */
package com.alvero.clr.agent;

import com.google.gson.annotations.SerializedName;
import com.alvero.clr.JsonModel;

@JsonModel
public class BooleanResult extends AgentResult {
  @SerializedName("result")
  public boolean result;
}
