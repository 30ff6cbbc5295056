/*
 * Carries the HTTP exchange behind a failure, when there is one, alongside message and cause; the
 * third superclass argument is always passed as null.
 */
package com.alvero.youmonitor.repository;

import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.util.SnapshotException;
import com.alvero.util.http.HttpExchange;

public class ServiceException extends SnapshotException {

  private final @Nullable2 HttpExchange response;

  public ServiceException(@NotNull String message, @Nullable2 Throwable cause, @Nullable2 HttpExchange response) {
    super(message, cause, null);
    this.response = response;
  }

  public @Nullable2 HttpExchange getResponse() {
    return response;
  }
}
