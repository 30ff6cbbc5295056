/*
 * Wire wrapper for every service response, holding either an error or a message payload kept as a
 * raw JSON tree. Each factory sets exactly one of the two; parsePayload defers typing the message
 * until the caller names the expected class, as SharingClient.sendRequest does.
 */
package com.alvero.youmonitor.repository.dto;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.youmonitor.repository.ErrorCode;

public class Envelope {

  private @SerializedName("error") final @Nullable2 ServiceError error;
  private @SerializedName("message") final @Nullable2 JsonElement message;

  private Envelope(@Nullable2 JsonElement message,
                   @Nullable2 ServiceError error) {
    this.message = message;
    this.error = error;
  }

  public static @NotNull Envelope fromErrorCode(@NotNull ErrorCode ec) {
    return fromError(ec.message, ec.code);
  }

  public static @NotNull Envelope fromError(@NotNull String message, int errorCode) {
    return new Envelope(null, new ServiceError(message, errorCode));
  }

  public static @NotNull Envelope fromPayload(@NotNull ApiMessage message, @NotNull Gson gson) {
    return new Envelope(gson.toJsonTree(message), null);
  }

  public @Nullable2 ServiceError getError() {
    return error;
  }

  /**
   * Returns null when no message is present, as in an error envelope, so callers check getError
   * first or handle null.
   */
  public @Nullable2 <T extends ApiMessage> T parsePayload(@NotNull Class<T> payloadType, @NotNull Gson gson) {
    return message == null ? null : gson.fromJson(message, payloadType);
  }

}
