package com.alvero.client.transport.errors;

import com.alvero.annotations.NotNull;

/**
 * A request to the profiler agent that got no answer: the connection is closed or lost.
 */
public final class AbortedException extends RuntimeException {
  public AbortedException(@NotNull String message) {
    super(message);
  }
}
