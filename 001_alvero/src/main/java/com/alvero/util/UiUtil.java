package com.alvero.util;

import com.alvero.annotations.NotNull;

import javax.swing.SwingUtilities;

public final class UiUtil {
  private UiUtil() {
  }

  /**
   * Runs the task on the event dispatch thread, after the events already queued.
   */
  public static void invokeLater(@NotNull Runnable task) {
    SwingUtilities.invokeLater(task);
  }
}
