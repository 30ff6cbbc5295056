/*
 * Allocation variant of the method-by-name search. The constructor hands the icon registry and
 * search provider to MethodSearchAction and sets the labels, while update enables the action only
 * for a tab model that has a heap and is in allocations tracking mode.
 */
package com.alvero.actions;

import com.alvero.annotations.NotNull;
import com.alvero.method.AppModel;
import com.alvero.snapshot.SnapshotFlags;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.help.IconRegistry;
import com.alvero.help.Scope;
import com.alvero.ui.SearchProvider;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextQueries;

public final class AllocationMethodByNameAction extends MethodSearchAction {

  public AllocationMethodByNameAction(@NotNull IconRegistry iconRegistry, @NotNull SearchProvider provider) {
    super(iconRegistry, provider);

    setTitle("Method by Name...{N}");
    setDescription("Find method by name and show its merged callees. Available when snapshot has recorded allocations.");
    setShortcut("control shift N");
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    AppModel model = ContextQueries.findTabContext(context);
    HeapSnapshot heap = model != null ? model.findHeap() : null;
    // With no tab model or no heap snapshot, the action is disabled and the flag and mode checks
    // are skipped.
    if (heap == null) {
      setEnabled(false);
      return;
    }
    // Both conditions are needed: the model flags must report recorded allocations and the
    // tracking mode must be ALLOCATIONS.
    setEnabled(
        SnapshotFlags.hasAllocations(model.getFlags()) && isAllocationsMode(ContextQueries.getTrackingMode(context)));
  }

  private static boolean isAllocationsMode(@NotNull Scope mode) {
    return mode == Scope.ALLOCATIONS;
  }
}
