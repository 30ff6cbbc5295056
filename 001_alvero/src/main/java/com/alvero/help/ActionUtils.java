package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.context.ComponentContext;

import java.awt.Component;

import javax.swing.MenuSelectionManager;

/**
 * Steps an action takes before it moves the view elsewhere: open menus close, so that the place
 * shown next is not covered.
 */
public final class ActionUtils {
  private ActionUtils() {
  }

  public static void prepare(@NotNull ComponentContext context) {
    MenuSelectionManager.defaultManager().clearSelectedPath();
  }

  /**
   * Before a table of the component's view is shown.
   */
  public static void prepareTableView(@Nullable Component component) {
    MenuSelectionManager.defaultManager().clearSelectedPath();
  }

  public static void prepareTimelineView() {
    MenuSelectionManager.defaultManager().clearSelectedPath();
  }
}
