/*
 * CPU variant of the method-by-name search; the constructor hands the icon registry and search
 * provider to MethodSearchAction, and update enables the action from context state.
 */
package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.help.IconRegistry;
import com.alvero.help.Scope;
import com.alvero.ui.SearchProvider;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextQueries;

public final class CpuMethodByNameAction extends MethodSearchAction {

  public CpuMethodByNameAction(@NotNull IconRegistry iconRegistry, @NotNull SearchProvider provider) {
    super(iconRegistry, provider);

    setTitle("Method by Name...{N}");
    setDescription("Find method by name and show its merged callees");
    setShortcut("control shift N");
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    // Enabled when filter settings exist, the tracking mode is CPU and findOtherTab returns a tab;
    // no snapshot or heap check is made here.
    setEnabled(
        ContextQueries.findFilterSettings(context) != null
            && ContextQueries.getTrackingMode(context) == Scope.CPU
            && ContextQueries.findOtherTab(context) != null);
  }
}
