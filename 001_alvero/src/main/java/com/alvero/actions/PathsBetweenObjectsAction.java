/*
 * A reference-path action that asks, through a new ReferencePathDialog, where the paths start and
 * which class they lead to before opening them. It is enabled only while the context yields a
 * target set.
 */
package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextQueries;
import com.alvero.ui.dialogs.ReferencePathDialog;

/**
 * Asks where reference paths start and which class's instances they lead to, and opens them.
 */
public final class PathsBetweenObjectsAction extends ReferencePathAction {
  public PathsBetweenObjectsAction(@NotNull AppResources session) {
    super(session, "Paths between Objects", "paths-between-objects");
    setTitle("Paths between Objects...");
    setDescription("View the reference paths from the GC roots or the instances of a class to the instances of another class");
  }

  @Override
  protected ReferencePathDialog createSelector() {
    return new ReferencePathDialog();
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    // Enablement depends on findTargetSet, whereas the GC-roots action depends only on
    // hasSnapshot.
    setEnabled(ContextQueries.findTargetSet(context) != null);
  }
}
