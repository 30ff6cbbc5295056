/*
 * Finds objects whose persistent IDs fall within a range and opens them in a new tab. HPROF
 * snapshots and Portable Heap Dumps are rejected with an explanation, because they have no such
 * IDs. After the dialog, a progress task walks each entry of the heap's forward ID map. It keeps
 * the object indexes whose IDs are within the bounds and that belong to the source set, and a
 * non-empty result is shown.
 */
package com.alvero.actions;

import com.alvero.ui.action.ActionItem;
import com.alvero.ui.dialogs.PersistentIdDialog;
import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.help.ActionUtils;
import com.alvero.help.EventObjectsLink;
import com.alvero.help.EventObjectsLink.Mode;
import com.alvero.help.ProgressTask;
import com.alvero.method.AppModel;
import com.alvero.method.SnapshotInfo;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextQueries;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ResultHolder;

public final class ObjectsByPersistentIdAction extends ActionItem {
  @NotNull
  private final AppResources session;

  public ObjectsByPersistentIdAction(@NotNull AppResources session) {
    this.session = session;

    setTitle("Objects by Persistent ID...");
    setDescription("Find objects with particular persistent IDs");
  }

  /* Actions */

  @Override
  public void perform(@NotNull ComponentContext context) {
    SessionStatusPanel panel = context.requireData(ContextKeys.tabKey);
    AppModel model = panel.getConfig();
    HeapSnapshot heap = model.getHeapSnapshot();

    SnapshotInfo heapInfo = heap.getSnapshotInfo();
    if (heapInfo.isHprof() || heapInfo.isPortableHeapDump()) {
      MessageDialogs.showAbout("The persistent object IDs are a feature of Heapscope\n"
          + "and are available in the profiler format snapshots only.\n\n"
          + (heapInfo.isHprof() ? "They are not available in a HPROF snapshot." : "They are not available in a Portable Heap Dump."));
      return;
    }

    ObjectBitSet selected = ContextQueries.resolveObjectSet(heap, context);

    PersistentIdDialog idDialog = new PersistentIdDialog(selected != null, session.getSettings());
    if (!idDialog.showDialog("Find Objects by Persistent ID").isConfirmed()) return;

    // A null bound leaves that side open, and both bounds are inclusive: with 10 to 20, ID 20 is
    // kept and ID 21 is skipped.
    Long lowerBound = idDialog.lowerBound;
    Long upperBound = idDialog.upperBound;
    ResultHolder<ObjectBitSet> resultHolder = new ResultHolder<>();

    new ProgressTask("Looking for Objects...", 0, monitor -> {
      ObjectBitSet source;
      if (idDialog.isRestrictToSelection()) {
        // Restriction is offered only when a selection resolved, so a null selection here is
        // treated as impossible.
        if (selected == null) Assertions.unreachable();
        source = selected;
      } else source = heap.getAllObjectsSet();
      ObjectBitSet diffSet = heap.newObjectSet();
      heap.forwardIdMap.forEachEntry((persistentId, objectIndex) -> {
        // The callback returns true both for skipped entries and for kept ones.
        if (lowerBound != null && persistentId < lowerBound) return true;
        if (upperBound != null && persistentId > upperBound) return true;
        if (source.contains(objectIndex)) diffSet.mark(objectIndex);
        return true;
      });
      resultHolder.set(diffSet);
    });
    // The result is read right after the task is created, so this flow relies on the task body
    // having set it by then.
    ObjectBitSet resultSet = resultHolder.get();

    if (resultSet.isEmpty()) {
      MessageDialogs.showAbout("No objects found");
      return;
    }
    ActionUtils.prepare(context);
    panel.getTabs().addTab("Objects with IDs", new EventObjectsLink(session, model, resultSet, "Objects with IDs", Mode.SELECT_REF_EXPLORER));
  }

  @Override
  public void update(@NotNull ComponentContext context) {
    setEnabled(ContextQueries.findTargetSet(context) != null);
  }
}
