package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.io.File;

/**
 * Shows a value that may be long, read-only and selectable, as a label would.
 */
public class ValueDisplay extends MultilineLabel {
  public enum Mode {
    /**
     * A list of paths, one per line.
     */
    PATH
  }

  @Nullable
  private Mode mode;

  public ValueDisplay() {
    super("");
    setFocusable(true);
    setWrapStyleWord(true);
  }

  public void setMode(@Nullable Mode mode) {
    this.mode = mode;
  }

  public void setValue(@NotNull String value) {
    setText(mode == Mode.PATH ? value.replace(File.pathSeparator, "\n") : value);
  }
}
