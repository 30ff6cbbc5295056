/*
 * Holds the user name and password for SSH password sign-in, serialized by Gson as "user" and
 * "password"; the char array is kept as passed.
 */
package com.alvero.remote;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;

public final class PasswordAuthParams extends AuthParams {
  @SerializedName("user")
  @NotNull
  private final String user;

  @SerializedName("password")
  private final char @NotNull [] password;

  public PasswordAuthParams(@NotNull String user, char @NotNull [] password) {
    this.user = user;
    this.password = password;
  }
}
