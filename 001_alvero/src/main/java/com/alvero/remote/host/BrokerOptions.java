/*
 * Connection settings for a broker: a single port endpoint, a path and a token. The token is kept
 * in the object and in JSON only in its Base64 form, produced by setToken. getToken decodes it for
 * each call and zeroes the decoded bytes once the string is built.
 */
package com.alvero.remote.host;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.remote.PortEndpoint;
import com.alvero.util.Base64Utils;
import com.alvero.util.TextUtils;

import java.util.Arrays;

public final class BrokerOptions {
  @SerializedName("endPoint")
  @NotNull
  private PortEndpoint endPoint;

  @SerializedName("path")
  @NotNull
  String myPath;

  @SerializedName("token")
  @NotNull
  private String token;

  public BrokerOptions(
                      @NotNull PortEndpoint endPoint,
                      @NotNull String path,
                      @NotNull String token) {
    this.endPoint = endPoint;
    myPath = path;
    // The token goes through setToken, so the constructor stores it encoded like any later update.
    setToken(token);
  }

  public @NotNull PortEndpoint getEndPoint() {
    return endPoint;
  }

  public void setEndPoint(@NotNull PortEndpoint endPoint) {
    this.endPoint = endPoint;
  }

  public @NotNull byte[] getTokenBytes() {
    // Decodes on every call. Each caller gets its own array and may overwrite it.
    return Base64Utils.decode(this.token);
  }

  public @NotNull String getToken() {
    byte[] bytes = getTokenBytes();
    try {
      return TextUtils.fromBytes(bytes);
    } finally {
      // Don't keep plaintext tokens longer than needed
      Arrays.fill(bytes, (byte) 0);
    }
  }

  public void setToken(@NotNull String token) {
    // Only the encoded form is kept. The "token" JSON property therefore holds Base64, not the raw
    // text.
    this.token = Base64Utils.encode(token);
  }

  public @NotNull String getPath() {
    return myPath;
  }

  public void setPath(@NotNull String path) {
    myPath = path;
  }

}
