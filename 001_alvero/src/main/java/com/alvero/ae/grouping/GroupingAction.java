package com.alvero.ae.grouping;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.method.NavigationTarget;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.logging.Log;

/**
 * Opens an event row of a call tree in the session's events view.
 */
public final class GroupingAction {
  private GroupingAction() {
  }

  public static void open(@NotNull AppResources resources, @NotNull ComponentContext context, @NotNull NavigationTarget target) {
    Log.warn("No events view to show row " + target.row + " in");
  }
}
