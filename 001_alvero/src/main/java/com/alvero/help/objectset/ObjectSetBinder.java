/*
 * Adds a node action to a call-tree view. registerListeners publishes createNodeAction as the
 * view's supplier for the node action key, so the action is built from the current selection when
 * it is asked for. apply collects the selected frame and every frame below it into an Ancestry. It
 * passes that with the row's owner and the given marks to AllocationMarker.
 */
package com.alvero.help.objectset;

import com.alvero.ae.calltree.NodeValueReader;
import com.alvero.ae.calltree.TreeRowData;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.NodeAction;
import com.alvero.method.AllocationMarker;
import com.alvero.method.AppModel;
import com.alvero.method.CallGraph;
import com.alvero.method.FrameTable;
import com.alvero.method.MethodInfo;
import com.alvero.method.NodeId;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.tree.TreeTable;

import java.util.ArrayDeque;

/**
 * Offers the objects of a set that the selected call-tree row allocated: in its frame or below it,
 * by its thread when the row belongs to one.
 */
public final class ObjectSetBinder extends NodeValueReader {
  @NotNull private final AppModel model;
  @NotNull private final ObjectBitSet objects;

  public ObjectSetBinder(@NotNull TreeTable<?> treeTable, @NotNull AppModel model, @NotNull ObjectBitSet objects) {
    super(treeTable);
    this.model = model;
    this.objects = objects;
  }

  @Override
  protected void registerListeners() {
    super.registerListeners();
    ContextRegistry.putSupplier(view, ContextKeys.nodeActionKey, this::createNodeAction);
  }

  @Nullable
  private NodeAction createNodeAction() {
    TreeRowData row = getSelectedNode();
    // There is no action for an empty selection, for a row whose data is not a NodeId, or for the
    // root node.
    if (row == null || !(row.data instanceof NodeId node) || node.isRoot()) {
      return null;
    }
    // The method is looked up once here; the title and description both describe it and differ
    // only in the flag passed.
    MethodInfo method = model.getSession().getFrameMethod(node.getId());
    return new NodeAction() {
      @NotNull
      @Override
      public String getTitle() {
        return AllocationMarker.describeAllocation(method, false);
      }

      @NotNull
      @Override
      public String getDescription() {
        return AllocationMarker.describeAllocation(method, true);
      }

      @Override
      public void apply(@NotNull ObjectBitSet marks) {
        CallGraph graph = objects.getMemPart().getHeapInfo();
        FrameTable frames = graph.getFrameTable();
        // try-with-resources closes the Ancestry even when marking fails.
        try (Ancestry subtree = graph.newAncestry()) {
          ArrayDeque<Integer> pending = new ArrayDeque<>();
          // An explicit stack walks the subtree instead of recursion, so a deep call tree cannot
          // overflow the Java stack; each sibling chain ends at -1.
          pending.push(node.getId());
          while (!pending.isEmpty()) {
            int frame = pending.pop();
            subtree.mark(frame);
            for (int child = frames.getFirstChild(frame); child != -1; child = frames.getNextSibling(child)) {
              pending.push(child);
            }
          }
          AllocationMarker.markObjectsOfClass(objects, subtree, row.owner, marks);
        }
      }
    };
  }
}
