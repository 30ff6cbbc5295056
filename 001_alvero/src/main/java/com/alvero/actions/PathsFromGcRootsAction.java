/*
 * A reference-path action for the current selection that supplies no selector dialog, since
 * createSelector returns null. It is bound to control P and enabled whenever the context has a
 * snapshot.
 */
package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextQueries;
import com.alvero.ui.dialogs.ReferencePathDialog;

/**
 * Opens the paths from the GC roots to the selected object or objects.
 */
public final class PathsFromGcRootsAction extends ReferencePathAction {
  public PathsFromGcRootsAction(@NotNull AppResources session) {
    super(session, "Paths from GC Roots", "paths-from-roots");
    setTitle("Paths from GC Roots{G}");
    setDescription("View the reference paths from the GC roots to the selected objects");
    // Because this action is also in the heap context menu, the shortcut works in the objects
    // views too.
    setShortcut("control P");
  }

  @Override
  protected ReferencePathDialog createSelector() {
    return null;
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    setEnabled(ContextQueries.hasSnapshot(context));
  }
}
