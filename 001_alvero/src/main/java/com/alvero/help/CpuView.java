/*
 * Builds the CPU tab as four bottom tabs over one CallTree. The first two are call tree panels,
 * one with all threads merged and one by thread, and each is topped by a callee list. The other
 * two are a flame graph and a method list. With a what-if session, every view gets a one-item
 * stream holding only that session. Without one, the sessions argument is null, and the panels and
 * the flame graph's own subscription follow the model instead. The selected tab index is exposed
 * through SubTabHolder.
 */
package com.alvero.help;

import com.alvero.ae.calltree.CallTreeModel;
import com.alvero.ae.hotspots.CalleeListPanel;
import com.alvero.ae.calltree.CallTreePanel;
import com.alvero.ae.calltree.MethodListPanel;
import com.alvero.ae.calltree.TreeModels;
import com.alvero.ae.calltree.TreeRowData;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.help.export.ColumnFactory;
import com.alvero.method.AppModel;
import com.alvero.method.CallTree;
import com.alvero.method.FrameNode;
import com.alvero.method.Measure;
import com.alvero.method.ProfilingSession;
import com.alvero.method.cpu.TimeColumn;
import com.alvero.rx.Disposables;
import com.alvero.rx.Schedulers;
import com.alvero.ui.SubTabHolder;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.flamegraph.FlameGraphAdapter;
import com.alvero.ui.tabs.TabbedPanel;
import com.alvero.ui.flamegraph.FlameGraphCanvas;
import com.alvero.ui.flamegraph.FlameGraphComparator;
import com.alvero.ui.flamegraph.FlameGraphNode;
import com.alvero.ui.flamegraph.FlameGraphView;
import com.alvero.ui.treeactions.FilterActions;
import com.alvero.ui.treeactions.FlameGraphSupport;
import com.alvero.ui.treeactions.NodeColorizer;
import com.alvero.ui.treeactions.NodeTransferHandler;
import com.alvero.ui.treeactions.SelectedNodeAction;
import com.alvero.ui.treetools.TreeActions;
import com.alvero.ui.action.ActionGroup;

import io.reactivex.rxjava3.core.Observable;

import java.awt.BorderLayout;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * The "CPU" tab: the call tree with all threads merged and by thread, the flame graph and the
 * method list, over the model's sessions or over one what-if session.
 */
public final class CpuView extends JPanel implements SubTabHolder {
  /**
   * Tabs sit at the bottom; their selected index is what getSelectedSubTab and selectSubTab read
   * and write.
   */
  @NotNull private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);

  /**
   * With a what-if session the views show only it; else they follow the model's sessions.
   */
  public CpuView(@NotNull AppResources resources, @NotNull AppModel model, @Nullable ProfilingSession whatIf) {
    super(new BorderLayout());
    // One CallTree is shared by all the views, so the measures and the flame graph's TimeColumn
    // read the same data.
    CallTree tree = new CallTree(model, whatIf);
    Measure[] measures = TreeModels.forCallTree(tree, true, TreeKind.STANDARD);
    Measure[] methodMeasures = TreeModels.forMethodList(tree, true, true);
    // Null tells the panels to use the model's sessions; a what-if session becomes a single-value
    // stream that completes at once.
    Observable<ProfilingSession> sessions = whatIf != null ? Observable.just(whatIf) : null;

    // The two tree panels differ only in the merged flag, settings id, export caption and thread
    // grouping constant.
    CallTreePanel mergedTree = CallTreePanel.create(resources, model, true, measures, null, "cpu-call-tree-merged",
      new ColumnFactory("Call tree"), TreeActions.cpuActions(resources), CallTreePanel.allThreadsMerged,
      "No CPU data", false, Scope.CPU, sessions);
    CallTreePanel threadTree = CallTreePanel.create(resources, model, false, measures, null, "cpu-call-tree-by-thread",
      new ColumnFactory("Call tree by thread"), TreeActions.cpuActions(resources), CallTreePanel.byThread,
      "No CPU data", false, Scope.CPU, sessions);
    MethodListPanel methodList = new MethodListPanel(resources, model, Scope.CPU, methodMeasures, null, null, "cpu-method-list",
      new ColumnFactory("Method list"), TreeActions.cpuActions(resources), MethodListPanel.METHOD_LIST_DESCRIPTOR,
      "No CPU data", false, sessions);

    tabs.addTab("Call Tree - All Threads Merged", withCalleeList(resources, model, mergedTree));
    tabs.addTab("Call Tree - By Thread", withCalleeList(resources, model, threadTree));
    tabs.addTab("Flame Graph", flameGraph(resources, model, new TimeColumn(tree), sessions));
    tabs.addTab("Method List", methodList);
    add(tabs, BorderLayout.CENTER);
  }

  /**
   * The tree above the methods called from its selected method.
   */
  @NotNull
  private static JComponent withCalleeList(@NotNull AppResources resources, @NotNull AppModel model, @NotNull JComponent tree) {
    return new TabbedPanel(tree, List.of(new CalleeListPanel(resources, model)), resources.getTabLayout()).getComponent();
  }

  /**
   * The merged call tree's frames as bars as wide as their time.
   */
  @NotNull
  private static JComponent flameGraph(@NotNull AppResources resources, @NotNull AppModel model, @NotNull TimeColumn time,
                                       @Nullable Observable<ProfilingSession> sessions) {
    // The flame graph gets a tree model of its own with time as its only measure, so its rows do
    // not depend on the call tree tabs.
    CallTreeModel treeModel = new CallTreeModel(resources, model, true, new Measure[]{time}, false, Scope.CPU);
    // Bar width is the TimeColumn value of each frame's id; the second function leaves out rows
    // whose data is not a FrameNode.
    FlameGraphAdapter<TreeRowData> adapter = new FlameGraphAdapter<>(treeModel,
      row -> time.getValue(((FrameNode) row.data).getId()), row -> row.data instanceof FrameNode);
    // Reversed, so siblings are ordered opposite to FlameGraphComparator's natural order.
    adapter.setComparator(new FlameGraphComparator(adapter).reversed());
    FlameGraphView<TreeRowData> view = new FlameGraphView<>(adapter, resources.getIcons());
    FlameGraphCanvas canvas = view.getCanvas();
    canvas.setColorizer(new NodeColorizer(treeModel, resources.getIcons()));
    FlameGraphSupport.install(canvas, treeModel);
    canvas.setColumnFactory(new ColumnFactory("CPU flame graph"));
    // Gives the selected bar as a tree row, or null when nothing is selected or the bar holds
    // another kind of value; the transfer handler and the node action both use it.
    Supplier<TreeRowData> selection = () -> {
      FlameGraphNode node = canvas.getSelectedNode();
      return node != null && node.getValue() instanceof TreeRowData row ? row : null;
    };
    canvas.setTransferHandler(new NodeTransferHandler(treeModel, selection));
    ContextRegistry.addBinding(view, new SettingEntry(SettingKeys.CPU_FLAME_GRAPH, "CPU flame graph"));

    // Re-runs the update with the model's current session; the node and filter actions call it
    // after changing what is shown.
    Runnable refresh = () -> treeModel.update(treeModel.getModel().getSession());
    ActionGroup menu = new ActionGroup(view.getZoomInAction(), view.getZoomOutAction());
    menu.addSeparator();
    menu.add(new SelectedNodeAction(resources.getIcons(), treeModel, selection, refresh));
    menu.add(FilterActions.create(canvas, treeModel, refresh));
    PopupMenus.install(canvas, menu);

    (sessions != null ? sessions : Disposables.sessionUpdates(model, view))
      .observeOn(Schedulers.edt())
      .subscribe(treeModel::update);
    return view;
  }

  @Override
  public int getSelectedSubTab() {
    return tabs.getSelectedIndex();
  }

  @Override
  public void selectSubTab(int index) {
    tabs.setSelectedIndex(index);
  }
}
