/*
 * A menu action that needs no context and opens the CPU settings editor by calling
 * CpuSettings.edit with false; the tracing action passes true.
 */
package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.help.CpuSettings;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;

/**
 * Edits the settings that CPU sampling starts with.
 */
public final class CpuSamplingSettingsAction extends ActionItem {
  public CpuSamplingSettingsAction() {
    setTitle("CPU sampling settings...");
    needsContext = false;
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    CpuSettings.edit(false);
  }
}
