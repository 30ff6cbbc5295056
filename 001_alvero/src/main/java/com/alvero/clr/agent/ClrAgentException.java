/*
 * Error type for the CLR agent code, a SnapshotException subtype that requires a non-null message.
 */
package com.alvero.clr.agent;

import com.alvero.annotations.NotNull;
import com.alvero.util.SnapshotException;

public class ClrAgentException extends SnapshotException {
  public ClrAgentException(@NotNull String message) {
    super(message);
  }
}
