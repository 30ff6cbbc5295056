/*
 * Info reply naming the server; SharingClient fetches it on construction and prints serverName.
 */
package com.alvero.youmonitor.repository.dto;

import com.google.gson.annotations.SerializedName;

public class ServerInfo implements ApiMessage {

  public @SerializedName("serverName") final String serverName;

  public ServerInfo(final String serverName) {
    this.serverName = serverName;
  }

}
