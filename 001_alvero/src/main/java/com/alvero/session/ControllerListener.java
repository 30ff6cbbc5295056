package com.alvero.session;

import com.alvero.annotations.NotNull;

/**
 * Told when a session's connection changes its state; called on the thread that noticed.
 */
public interface ControllerListener {
  void controllerStateChanged(@NotNull ControllerState newState);
}
