/*
 * A menu action that needs no context and opens the CPU settings editor by calling
 * CpuSettings.edit with true; the sampling action passes false.
 */
package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.help.CpuSettings;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;

/**
 * Edits the settings that CPU tracing starts with.
 */
public final class CpuTracingSettingsAction extends ActionItem {
  public CpuTracingSettingsAction() {
    setTitle("CPU tracing settings...");
    needsContext = false;
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    CpuSettings.edit(true);
  }
}
