/*
 * Error part of an Envelope: a message and numeric code, built from an ErrorCode or read from
 * response JSON.
 */
package com.alvero.youmonitor.repository.dto;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;

public class ServiceError {

  public @SerializedName("message") final @NotNull String message;
  public @SerializedName("code") final int code;

  public ServiceError(@NotNull String message, int code) {
    this.message = message;
    this.code = code;
  }

}
