/*
 * Opens a tab showing reference paths from a root source to an object source. Subclasses may
 * supply a dialog, where the user sets up both sources through PathSettings under this action's
 * field name. Without a dialog, the target is the single object from the context or else the node
 * selection, and paths start at GC roots. Selections whose objects are all GC roots are refused
 * with a message. In both cases a PathView is built from the two sources and added as a tab.
 */
package com.alvero.actions;

import com.alvero.swing.Ui;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.views.objects.PathView;
import com.alvero.ui.dialogs.PathSettings;
import com.alvero.ui.dialogs.ReferencePathDialog;
import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.g.allocation.RootType;
import com.alvero.snapshot.allocation.sources.ObjectSetSource;
import com.alvero.snapshot.allocation.sources.RootSetSource;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.help.ActionUtils;
import com.alvero.help.NodeAction;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextQueries;
import com.alvero.util.MessageDialogs;

import javax.swing.JComponent;

public abstract class ReferencePathAction extends ActionItem {
  @NotNull
  protected final AppResources session;
  @NotNull
  private final String dialogTitle;
  @NotNull
  private final String fieldName;

  protected ReferencePathAction(@NotNull AppResources session, @NotNull String dialogTitle, @NotNull String fieldName) {
    this.session = session;
    this.dialogTitle = dialogTitle;
    this.fieldName = fieldName;
  }

  /**
   * May return null, which sends perform down the no-dialog path using GC roots and the current
   * object or selection.
   */
  protected abstract ReferencePathDialog createSelector();

  /* Actions */

  @Override
  public final void perform(@NotNull ComponentContext context) {
    SessionStatusPanel panel = context.requireData(ContextKeys.tabKey);

    HeapSnapshot heap = ContextQueries.requireTargetSet(context);

    ReferencePathDialog dialog = createSelector();
    PathSettings pathSettings = new PathSettings(session.getSettings(), session.getHistory());

    ObjectSetSource objectSource;
    if (dialog != null) {
      pathSettings.setFieldName(fieldName);
      dialog.configure(pathSettings);

      dialog.showDialog(dialogTitle);
      // Any result other than 0 ends the action without opening a tab.
      if (0 != dialog.getResult()) return;

      dialog.readResult(pathSettings);
      pathSettings.applyFieldName(fieldName);

      // A confirmed dialog must have filled both sources, because the view below is built from
      // them.
      if (pathSettings.objectSource == null) Assertions.unreachable();
      if (pathSettings.rootSource == null) Assertions.unreachable();
    } else {
      int objectId = ContextQueries.getObjectCount(context);
      // A non-zero value is used as a single object id; zero falls back to the node selection.
      if (objectId != 0) {
        objectSource = new ObjectSource(objectId, heap);
      } else {
        NodeAction nodeAction = context.requireData(ContextKeys.nodeActionKey);

        // This set exists only to check the selection and is closed here. SelectionSource later
        // reapplies nodeAction to compute its own set.
        try (ObjectBitSet objectSet = heap.newObjectSet()) {
          nodeAction.apply(objectSet);
          // A selection of exactly one object skips the root check. Otherwise hasPathsToRoots may
          // refuse it, for example when all three of three selected objects are GC roots.
          if (objectSet.count() != 1 && !hasPathsToRoots(heap, objectSet)) return;
        }

        objectSource = new SelectionSource(nodeAction);
      }

      pathSettings.rootSource = new GcRootsSource();
      pathSettings.objectSource = objectSource;
    }

    JComponent component = new PathView(session, heap, pathSettings.rootSource, pathSettings.objectSource, null, null).getComponent();
    Ui.install(component);
    ActionUtils.prepare(context);
    panel.getTabs().addTab(pathSettings.rootSource.getName() + " -> " + pathSettings.objectSource.getName(), component);
  }

  private static boolean hasPathsToRoots(HeapSnapshot heap, ObjectBitSet objectSet) {
    // Returns true when the set is empty or when some object has zero root flags. It shows the
    // message and returns false only when every object is a root.
    if (objectSet.isEmpty()) return true;

    BitSetIterator iterator = objectSet.iterator();
    while (iterator.hasNext()) {
      if (heap.getRootFlags(iterator.next(), true) == 0) return true;
    }
    MessageDialogs.showAbout("Paths from GC roots to selected objects cannot be found\n"
        + "because all selected objects themselves are GC roots");
    return false;
  }

  /* Sources */

  public static final class GcRootsSource extends RootSetSource {
    public GcRootsSource() {
      super(RootType.GC_ROOTS);
    }

    @Override
    @NotNull
    public String getName() {
      return "GC Roots";
    }
  }

  public static final class ObjectSource extends ObjectSetSource {
    private final int objectId;
    private final String objectName;

    public ObjectSource(int objectId, @NotNull HeapSnapshot heap) {
      this.objectId = objectId;
      // The name is the object's resolved class name, fixed when the source is built.
      objectName = heap.getClassOfResolved(objectId).getName();
    }

    @Override
    public ObjectBitSet computeSet(HeapSnapshot heap) {
      ObjectBitSet objectSet = heap.newObjectSet();
      objectSet.mark(objectId);
      return objectSet;
    }

    @Override
    @NotNull
    public String getName() {
      return objectName;
    }
  }

  private static final class SelectionSource extends ObjectSetSource {
    private final NodeAction selection;

    public SelectionSource(NodeAction selection) {
      this.selection = selection;
    }

    @Override
    public ObjectBitSet computeSet(HeapSnapshot heap) {
      // Each call builds a new set from the selection.
      ObjectBitSet result = heap.newObjectSet();
      selection.apply(result);
      return result;
    }

    @Override
    @NotNull
    public String getName() {
      return selection.getDescription();
    }
  }
}
