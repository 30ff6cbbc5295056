/*
 * Shows a tree table whose rows come from a TreeAggregator built over the given ancestry and
 * measures, and lets a selected source point be turned into a selection of allocated objects. The
 * aggregator reads each measure through the panel's overridable measureValue, so a subclass can
 * change the numbers without touching the aggregator. The nested action publishes a node-action
 * supplier for the table, and that supplier yields an action only when an object set was given and
 * a source point row is selected. Applying the action marks the point's subtree into a fresh
 * ancestry, and from that ancestry the matching objects into the target set.
 */
package com.alvero.ae.calltree;

import com.alvero.ui.treetools.TreeActions;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.base.UiThread;
import com.alvero.app.AppResources;
import com.alvero.method.AllocationMarker;
import com.alvero.method.AppModel;
import com.alvero.method.CallGraph;
import com.alvero.method.Measure;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.swing.Ui;
import com.alvero.help.NodeAction;
import com.alvero.help.PopupMenus;
import com.alvero.help.Scope;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.ui.action.ActionGroup;
import com.alvero.help.export.ColumnFactory;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.tree.ScrollableTree;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Panel showing a tree table of aggregated rows.
 */
public class BackTracesPanel extends JPanel {
  /**
   * Setting entry keyed by the CPU back traces setting, carrying the hint text for this view.
   */
  @NotNull
  public static final SettingEntry cpuBackTracesHint =
          new SettingEntry(SettingKeys.CPU_METHOD_BACK_TRACES, "Method back traces: " +
                  "find out where a particular method was called");

  @NotNull private final TreeAggregator aggregator;
  @NotNull public final TreeTable<TreeRowData> treeTable;

  @UiThread
  public BackTracesPanel(
    @NotNull AppResources appResources, @NotNull AppModel appModel, @NotNull Ancestry ancestry,
    @NotNull Measure[] measures, @Nullable ObjectBitSet objectSet, @NotNull String name, @NotNull ColumnFactory columnFactory,
    @NotNull ActionGroup mainActions, @Nullable SettingEntry tableSettings, boolean callTreeMode, @NotNull Scope scope)
  {
    super(new BorderLayout());
    Ui.install(this);
    // The ancestry is validated and every measure must be non-null before the aggregator is built
    // from them.
    ancestry.validate();
    Assertions.checkNotNullElements(measures);
    // The anonymous subclass routes measureValue back to the enclosing panel, where a subclass of
    // the panel may override it.
    aggregator = new TreeAggregator(appResources, appModel, ancestry, measures, callTreeMode, scope) {
      @Override
      protected long measureValue(Measure measure, int callId) {
        return BackTracesPanel.this.measureValue(measure, callId);
      }
    };
    // The table state is persisted in the app settings under the given name.
    treeTable = new TreeTableBuilder<TreeRowData>()
      .model(aggregator)
      .columnFactory(columnFactory)
      .withDefaults()
      .persistence(appResources.getSettings(), name)
      .build();

    add(new ScrollableTree(treeTable), BorderLayout.CENTER);
    new MemberAction(treeTable, objectSet);

    ContextRegistry.addBinding(treeTable, tableSettings);
    // The supplier hands back the constructor's scope each time the context asks for it.
    ContextRegistry.putSupplier(treeTable, ContextKeys.scopeKey, () -> scope);
    PopupMenus.install(treeTable, TreeActions.with(mainActions, TreeActions.Extra.EXPAND_SELECTED));
  }

  protected long measureValue(Measure measure, int nodeId) {
    return measure.getValue(nodeId);
  }

  protected final class MemberAction extends NodeValueReader {

    /**
     * The set whose objects are read when the action is applied; null turns the node action off.
     */
    private final @Nullable ObjectBitSet objectSet;

    public MemberAction(@NotNull TreeTable<TreeRowData> view, @Nullable ObjectBitSet objectSet) {
      super(view);
      this.objectSet = objectSet;
    }

    @Override
    protected void registerListeners() {
      super.registerListeners();
      ContextRegistry.putSupplier(view, ContextKeys.nodeActionKey, this::createNodeAction);
    }

    @Nullable
    public NodeAction createNodeAction() {
      // Null means no action: this happens with no object set, no selected row, or a row whose
      // data is not a SourcePoint.
      if (objectSet == null) {
        return null;
      }

      TreeRowData row = getSelectedNode();
      if (row == null) {
        return null;
      }
      Object data = row.data;
      if (!(data instanceof SourcePoint)) {
        return null;
      }

      SourcePoint point = (SourcePoint) data;

      SourcePoint parent = point.getParent();

      return new NodeAction() {
        @Override
        public String getTitle() {
          // The title and the description both describe the allocation at the parent point's
          // method, differing only in the flag passed.
          return AllocationMarker.describeAllocation(parent.method, false);
        }

        @Override
        public String getDescription() {
          return AllocationMarker.describeAllocation(parent.method, true);
        }

        @Override
        public void apply(@NotNull ObjectBitSet objectSet) {
          CallGraph callGraph = MemberAction.this.objectSet.getMemPart().getHeapInfo();
          // The ancestry is closed when the block ends; the subtree is marked into it first, so
          // the two calls that follow read those marks from the same ancestry.
          try (Ancestry ancestry = callGraph.newAncestry()) {
            aggregator.markSubtree(point, ancestry);
            AllocationMarker.markReachableObjects(callGraph, ancestry);
            AllocationMarker.markObjectsOfClass(MemberAction.this.objectSet, ancestry, null, objectSet);
          }
        }
      };
    }
  }
}
