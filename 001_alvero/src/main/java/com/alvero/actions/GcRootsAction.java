/*
 * Opens a GC Roots tab for the heap snapshot of the current session panel, and is enabled only
 * when that panel's model has a heap.
 */
package com.alvero.actions;

import com.alvero.app.AppResources;
import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.heap.roots.GcRootsView;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ae.session.TabBuilder;

public final class GcRootsAction extends ActionItem {
  @NotNull private final AppResources context;

  public GcRootsAction(@NotNull AppResources context) {
    this.context = context;
    setTitle("GC Roots{R}");
    setDescription("View garbage collector roots");
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    // getData is used instead of requireData because the tab entry may be absent; a null from
    // findHeap also disables the action.
    SessionStatusPanel sessionStatusPanel = context.getData(ContextKeys.tabKey);
    setEnabled(sessionStatusPanel != null && sessionStatusPanel.getConfig().findHeap() != null);
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    SessionStatusPanel sessionStatusPanel = context.requireData(ContextKeys.tabKey);
    // The heap is fetched when the action runs, so the view factory captures that snapshot rather
    // than looking it up again later.
    HeapSnapshot heap = sessionStatusPanel.getConfig().getHeapSnapshot();
    TabBuilder.create()
        .setTitle("GC Roots")
        .setViewFactory(() -> new GcRootsView(this.context, heap).getComponent())
        .attachTo(sessionStatusPanel.getTabs());
  }
}
