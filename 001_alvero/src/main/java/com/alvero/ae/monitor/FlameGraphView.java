package com.alvero.ae.monitor;

import com.alvero.actions.StandardActions;
import com.alvero.contract.Assertions;
import com.alvero.annotations.EventDispatchThread;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.method.AppModel;
import com.alvero.method.MonitorInfo;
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
import com.alvero.ui.tree.RowComparator;
import com.alvero.ui.tree.SelectedItem;
import com.alvero.ui.tree.TreeComponent;
import com.alvero.ui.tree.TreeContainer;
import com.alvero.ui.tree.TreeData;
import com.alvero.ui.treetools.ExportActions;
import com.alvero.ui.treetools.TreeActions;
import com.alvero.ui.treetools.TreeDragSupport;
import com.alvero.ui.treetools.TreeNavigation;
import com.alvero.ui.treetools.TreeTransferHandler;
import com.alvero.util.IllegalIndexException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import javax.swing.JComponent;

/**
 * Flame graph of monitor waits across all threads. Each row's weight is the wait time that the
 * shared builder accumulated for that row's node.
 */
public final class FlameGraphView {

  @NotNull
  public static FlameGraphView create(
      @NotNull AppResources resources,
      @NotNull AppModel snapshot) {
    // No thread filter, no monitor filter, no per-thread maps and no ancestry callback, so every
    // record with waits and a non-zero node id counts.
    MonitorTreeBuilder builder = new MonitorTreeBuilder(null, null, false, null);
    FlameGraphView view = new FlameGraphView(resources, snapshot, builder);

    // fillTrees runs in map, upstream of the observeOn in subscribeProfile. The builder's trees
    // are therefore filled before onProfileUpdate refreshes the model on the EDT.
    view.subscribeProfile(
        RxUtil.observeSnapshot(snapshot, view.getComponent())
            .map(builder::fillTrees));
    // Menus and selection binding need the tree, which the constructor has already built.
    view.buildMenus(resources);
    view.bindSelectedNode();

    return view;
  }

  @NotNull
  private final TreeContainer<TreeRowData> tree;

  @NotNull
  private final CallTreeModel treeModel;

  /**
   * Replaced by subscribeProfile and disposed when the tree leaves the component hierarchy.
   */
  @Nullable
  private Disposable subscription;

  private FlameGraphView(
      @NotNull AppResources resources,
      @NotNull AppModel snapshot,
      @NotNull MonitorTreeBuilder builder) {
    // Uses the builder's own measure objects, so a refresh shows whatever fillTrees last wrote
    // into them.
    treeModel = new CallTreeModel(
        resources,
        snapshot,
        true,
        builder.getDataSets(),
        false,
        Scope.OTHER);

    // Only MonitorInfo rows have a weight and any other row throws. The predicate below must keep
    // admitting only MonitorInfo rows.
    TreeData<TreeRowData> treeData = new TreeData<>(treeModel,
        row -> {
          if (row.data instanceof MonitorInfo monitor) {
            return builder.waitTimeData.getValue(monitor.getNodeId());
          }
          throw new IllegalIndexException(row.data);
        },
        row -> row.data instanceof MonitorInfo);
    // Reverses RowComparator's order.
    treeData.setComparator(new RowComparator(treeData).reversed());

    tree = new TreeContainer<>(treeData, resources.getIcons()) {
      // Stops profile updates once the tree is removed, before the container itself is torn down.
      @Override
      public void removeNotify() {
        Disposables.dispose(subscription);
        super.removeNotify();
      }
    };

    TreeComponent treeComponent = tree.getTreeComponent();
    treeComponent.addNavigation(new TreeNavigation(treeModel, resources.getIcons()));
    TreeDragSupport.install(treeComponent, treeModel);
    ContextRegistry.addBinding(
        tree,
        new SettingEntry(SettingKeys.ProbeKeys.MONITOR_FLAME_GRAPH, "Monitors flame graph"));
    treeComponent.setColumnFactory(new ColumnFactory("Monitors flame graph"));
    // The selection is read through the method reference at transfer time, not captured now.
    treeComponent.setTransferHandler(
        new TreeTransferHandler(treeModel, this::getSelectedNode));

    Ui.configure(tree);
  }

  /**
   * The TreeViewBase instance is not kept. Only its construction against tree matters, with
   * selection supplied by this view.
   */
  private void bindSelectedNode() {
    new TreeViewBase<TreeContainer<TreeRowData>>(tree) {

      @Nullable
      @Override
      protected TreeRowData getSelectedNode() {
        return FlameGraphView.this.getSelectedNode();
      }
    };
  }

  private void buildMenus(@NotNull AppResources resources) {
    ActionGroup menu = new ActionGroup();

    menu.add(tree.getPrimaryActions());
    menu.add(tree.getSecondaryActions());

    menu.addSeparator();

    // The refresh callback re-applies the model's current profile. It does not call fillTrees
    // again, so the values stay those of the last fill.
    menu.add(new TreeActions(
        resources.getIcons(),
        treeModel,
        this::getSelectedNode,
        () -> onProfileUpdate(treeModel.getModel().getSession())));
    menu.add(ExportActions.create(tree.getTreeComponent(),
        treeModel,
        () -> onProfileUpdate(treeModel.getModel().getSession())));

    menu.addSection("File");
    menu.add(StandardActions.createFileActions(resources));
    menu.addSection("Tools");
    menu.add(StandardActions.createToolsActions(resources));

    PopupMenus.install(tree.getTreeComponent(), menu);
  }

  @NotNull
  public JComponent getComponent() {
    return tree;
  }

  /**
   * Null when nothing is selected. The cast assumes every selected value in this tree is a
   * TreeRowData.
   */
  @Nullable
  private TreeRowData getSelectedNode() {
    SelectedItem selected = tree.getTreeComponent().getSelectedItem();
    return selected == null ? null : (TreeRowData) selected.getValue();
  }

  /**
   * Disposes any earlier subscription first, so only one stream feeds the model. observeOn is
   * needed because onProfileUpdate asserts the EDT.
   */
  private void subscribeProfile(@NotNull Observable<ProfilingSession> profiles) {
    Disposables.dispose(subscription);
    subscription = profiles
        .observeOn(Schedulers.edt())
        .subscribe(this::onProfileUpdate);
  }

  @EventDispatchThread
  private void onProfileUpdate(@NotNull ProfilingSession profile) {
    Assertions.checkEdt();
    // The profile must be set before refresh so that refresh reads the new one.
    treeModel.setProfile(profile);
    treeModel.refresh();
  }
}
