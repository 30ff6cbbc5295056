/*
 * Agent result giving a port and an optional IP address; when the address is absent from the JSON,
 * getIpAddress returns null.
 */
package com.alvero.clr.agent;

import com.google.gson.annotations.SerializedName;
import com.alvero.contract.Nullable2;
import com.alvero.clr.JsonModel;

@JsonModel
public class ConnectionInfo extends AgentResult {
  @SerializedName("port")
  public int myPort;

  @SerializedName("ipAddress")
  @Nullable2
  public String ipAddress;

  public int getPort() {
    return myPort;
  }

  @Nullable2
  public String getIpAddress() {
    return ipAddress;
  }
}
