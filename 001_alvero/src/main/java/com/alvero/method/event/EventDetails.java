package com.alvero.method.event;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.IconRegistry;

import javax.swing.Icon;

/**
 * What an event row of a call tree shows of its event type.
 */
public interface EventDetails {
  @NotNull
  String getTitle();

  @Nullable
  Icon icon(@NotNull IconRegistry icons);
}
