/*
 * Draws monitor wait time as a flame graph. A MonitorTreeBuilder fills wait trees from each
 * profiling session. A CallTreeModel over those measures feeds a FlameGraphAdapter, whose frame
 * weight is the node's wait time, and the Swing flame graph renders it. create wires things in a
 * fixed order: construct, subscribe to session updates mapped through the builder, build the popup
 * menu, then bind selection. Updates are applied on the event dispatch thread. The subscription is
 * disposed when the component leaves the hierarchy and restarted from the stored observable when
 * it is added back.
 */
package com.alvero.ae.monitor;

import com.alvero.actions.StandardActions;
import com.alvero.contract.Assertions;
import com.alvero.annotations.EventDispatchThread;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.method.AppModel;
import com.alvero.method.FrameNode;
import com.alvero.method.ProfilingSession;
import com.alvero.rx.Disposables;
import com.alvero.rx.Schedulers;
import com.alvero.swing.Ui;
import com.alvero.help.PopupMenus;
import com.alvero.help.Scope;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.ae.calltree.CallTreeModel;
import com.alvero.ae.calltree.TreeRowData;
import com.alvero.ae.calltree.TreeViewBase;
import com.alvero.help.export.ColumnFactory;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.flamegraph.FlameGraphAdapter;
import com.alvero.ui.flamegraph.FlameGraphCanvas;
import com.alvero.ui.flamegraph.FlameGraphComparator;
import com.alvero.ui.flamegraph.FlameGraphNode;
import com.alvero.ui.treeactions.FilterActions;
import com.alvero.ui.treeactions.FlameGraphSupport;
import com.alvero.ui.treeactions.NodeColorizer;
import com.alvero.ui.treeactions.NodeTransferHandler;
import com.alvero.ui.treeactions.SelectedNodeAction;
import com.alvero.util.IllegalIndexException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import javax.swing.JComponent;

public final class FlameGraphView {

  @NotNull
  public static FlameGraphView create(
      @NotNull AppResources resources,
      @NotNull AppModel snapshot) {
    // No thread filter, no monitor filter, threads merged and no ancestry callback, so any record
    // with a nonzero wait count and a nonzero node id is counted.
    MonitorTreeBuilder builder = new MonitorTreeBuilder(null, null, false, null);
    FlameGraphView view = new FlameGraphView(resources, snapshot, builder);

    // fillTrees runs as a map step before the hop to the EDT and returns the same session. By the
    // time onProfileUpdate sees the session, the builder's measures already hold its totals.
    view.subscribeProfile(
        Disposables.sessionUpdates(snapshot, view.getComponent())
            .map(builder::fillTrees));
    view.buildMenus(resources);
    view.bindSelectedNode();

    return view;
  }

  /**
   * The flame-graph component is also what getComponent returns. Its anonymous subclass ties the
   * subscription's lifetime to being displayed.
   */
  @NotNull
  private final com.alvero.ui.flamegraph.FlameGraphView<TreeRowData> tree;

  @NotNull
  private final CallTreeModel treeModel;

  /**
   * Replaced on each subscribeProfile call and disposed in removeNotify, so at most one session
   * subscription is active per view.
   */
  @Nullable
  private Disposable subscription;

  /**
   * Last observable given to subscribeProfile, kept so addNotify can subscribe again after a
   * removal; null until create subscribes.
   */
  @Nullable
  private Observable<ProfilingSession> profiles;

  private FlameGraphView(
      @NotNull AppResources resources,
      @NotNull AppModel snapshot,
      @NotNull MonitorTreeBuilder builder) {
    // The model is built on the same measure objects that fillTrees updates, so refreshing it
    // picks up the latest totals.
    treeModel = new CallTreeModel(
        resources,
        snapshot,
        true,
        builder.getDataSets(),
        false,
        Scope.OTHER);

    // Only frame rows have a weight and any other row throws. The predicate below must keep
    // admitting only frame rows.
    FlameGraphAdapter<TreeRowData> treeData = new FlameGraphAdapter<>(treeModel,
        row -> {
          if (row.data instanceof FrameNode monitor) {
            // The value is the wait time fillTrees summed into this frame id, which already
            // includes the times of all descendant frames.
            return builder.waitTimeData.getValue(monitor.getId());
          }
          throw new IllegalIndexException(row.data);
        },
        row -> row.data instanceof FrameNode);
    // Reverses FlameGraphComparator's order.
    treeData.setComparator(new FlameGraphComparator(treeData).reversed());

    tree = new com.alvero.ui.flamegraph.FlameGraphView<>(treeData, resources.getIcons()) {
      // Resumes profile updates when the tree is added again.
      @Override
      public void addNotify() {
        super.addNotify();
        // If the subscription from create is still live, nothing happens; only one disposed by
        // removeNotify is renewed.
        if (profiles != null && subscription.isDisposed()) {
          subscribeProfile(profiles);
        }
      }

      @Override
      public void removeNotify() {
        // The subscription is disposed before the component is detached.
        Disposables.dispose(subscription);
        super.removeNotify();
      }
    };

    FlameGraphCanvas treeComponent = tree.getCanvas();
    // Colors flame nodes using the same model that backs the tree.
    treeComponent.setColorizer(new NodeColorizer(treeModel, resources.getIcons()));
    FlameGraphSupport.install(treeComponent, treeModel);
    ContextRegistry.addBinding(
        tree,
        new SettingEntry(SettingKeys.ProbeKeys.MONITOR_FLAME_GRAPH, "Monitors flame graph"));
    treeComponent.setColumnFactory(new ColumnFactory("Monitors flame graph"));
    // The transfer handler reads the current selection through getSelectedNode rather than holding
    // a copy.
    treeComponent.setTransferHandler(
        new NodeTransferHandler(treeModel, this::getSelectedNode));

    Ui.install(tree);
  }

  private void bindSelectedNode() {
    // The instance is not stored; its overridden getSelectedNode delegates to this view's
    // flame-graph selection.
    new TreeViewBase<com.alvero.ui.flamegraph.FlameGraphView<TreeRowData>>(tree) {

      @Nullable
      @Override
      protected TreeRowData getSelectedNode() {
        return FlameGraphView.this.getSelectedNode();
      }
    };
  }

  /**
   * The popup holds zoom actions, node and filter actions, then File and Tools sections. Node and
   * filter actions refresh the model from its stored session once they have run.
   */
  private void buildMenus(@NotNull AppResources resources) {
    ActionGroup menu = new ActionGroup();

    menu.add(tree.getZoomInAction());
    menu.add(tree.getZoomOutAction());

    menu.addSeparator();

    menu.add(new SelectedNodeAction(
        resources.getIcons(),
        treeModel,
        this::getSelectedNode,
        () -> onProfileUpdate(treeModel.getModel().getSession())));
    menu.add(FilterActions.create(tree.getCanvas(),
        treeModel,
        () -> onProfileUpdate(treeModel.getModel().getSession())));

    menu.addSection("File");
    menu.add(StandardActions.createFileActions(resources));
    menu.addSection("Tools");
    menu.add(StandardActions.createToolsActions(resources));

    PopupMenus.install(tree.getCanvas(), menu);
  }

  @NotNull
  public JComponent getComponent() {
    return tree;
  }

  @Nullable
  private TreeRowData getSelectedNode() {
    // Null when nothing is selected; otherwise the node's value is cast back to the TreeRowData
    // rows the adapter was built on.
    FlameGraphNode selected = tree.getCanvas().getSelectedNode();
    return selected == null ? null : (TreeRowData) selected.getValue();
  }

  /**
   * Remembers the observable, drops any previous subscription, then subscribes with delivery moved
   * to the EDT.
   */
  private void subscribeProfile(@NotNull Observable<ProfilingSession> profiles) {
    this.profiles = profiles;
    Disposables.dispose(subscription);
    subscription = profiles
        .observeOn(Schedulers.edt())
        .subscribe(this::onProfileUpdate);
  }

  @EventDispatchThread
  private void onProfileUpdate(@NotNull ProfilingSession profile) {
    // The model is only updated on the EDT; the assertion catches callers that bypass the
    // observeOn in subscribeProfile.
    Assertions.checkEdt();
    treeModel.update(profile);
  }
}
