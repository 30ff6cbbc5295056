/*
 * Shows exception counts as a flame graph that follows the app model's session updates. Each
 * incoming session first passes through an ExceptionCallTreeBuilder, which refreshes the metric.
 * It is then delivered on the event thread to the call tree model behind the canvas. The
 * subscription lives only while the view is displayed: removal disposes it, and adding the view
 * again subscribes to the stored observable. Menus and the selection handler read the canvas
 * selection through getSelectedValue.
 */
package com.alvero.ui.exceptions;

import com.alvero.actions.StandardActions;
import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.base.UiThread;
import com.alvero.method.AppModel;
import com.alvero.method.FrameNode;
import com.alvero.method.Measure;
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
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.flamegraph.FlameGraphAdapter;
import com.alvero.ui.flamegraph.FlameGraphCanvas;
import com.alvero.ui.flamegraph.FlameGraphComparator;
import com.alvero.ui.flamegraph.FlameGraphNode;
import com.alvero.ui.flamegraph.FlameGraphView;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.treeactions.FilterActions;
import com.alvero.ui.treeactions.FlameGraphSupport;
import com.alvero.ui.treeactions.NodeColorizer;
import com.alvero.ui.treeactions.NodeTransferHandler;
import com.alvero.ui.treeactions.SelectedNodeAction;
import com.alvero.help.export.ColumnFactory;
import com.alvero.util.IllegalIndexException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import javax.swing.JComponent;

public final class ExceptionFlameGraphPanel {
  private final @NotNull FlameGraphView<TreeRowData> flameGraphView;
  private final @NotNull CallTreeModel flameGraphModel;
  /**
   * Set by subscribeTo together with subscription, so whenever this is non-null subscription is
   * too, which the addNotify check relies on.
   */
  private @Nullable Observable<ProfilingSession> sessionObservable;
  private @Nullable Disposable subscription;

  public static @NotNull ExceptionFlameGraphPanel create(@NotNull AppResources r, @NotNull AppModel m) {
    // No class filter, all threads merged, and no node marking.
    ExceptionCallTreeBuilder builder = new ExceptionCallTreeBuilder(null, false, null);
    ExceptionFlameGraphPanel panel = new ExceptionFlameGraphPanel(r, m, builder.callTree);
    // map(applyCallTree) updates builder.callTree before each session reaches onSnapshot, so the
    // measure is current when the model rebuilds.
    panel.subscribeTo(Disposables.sessionUpdates(m, panel.getFlameGraphView()).map(builder::applyCallTree));
    panel.installMenus(r);
    panel.installSelectionHandler();
    return panel;
  }

  private ExceptionFlameGraphPanel(@NotNull AppResources r, @NotNull AppModel m, @NotNull Measure measure) {
    flameGraphModel = new CallTreeModel(r, m, true, new Measure[] { measure }, false, Scope.OTHER);
    FlameGraphAdapter<TreeRowData> filteredModel = new FlameGraphAdapter<>(
        flameGraphModel,
        row -> {
          Object data = row.data;
          if (data instanceof FrameNode node) {
            return measure.getValue(node.getId());
          }
          throw new IllegalIndexException(data);
        },
        row -> row.data instanceof FrameNode);
    filteredModel.setComparator(new FlameGraphComparator(filteredModel).reversed());

    flameGraphView = new FlameGraphView<>(filteredModel, r.getIcons()) {
      // Makes the snapshot subscription again when the view is added again.
      @Override public void addNotify() {
        super.addNotify();
        // Subscribes again only if a stream was set earlier and the earlier subscription has been
        // disposed, e.g. by removeNotify.
        if (sessionObservable != null && subscription.isDisposed()) subscribeTo(sessionObservable);
      }

      @Override public void removeNotify() {
        // Disposed before detaching, so no session updates are handled while the view is off
        // screen.
        Disposables.dispose(subscription);
        super.removeNotify();
      }
    };
    FlameGraphCanvas treeTable = flameGraphView.getCanvas();
    treeTable.setColorizer(new NodeColorizer(flameGraphModel, r.getIcons()));
    FlameGraphSupport.install(treeTable, flameGraphModel);
    ContextRegistry.addBinding(flameGraphView, new SettingEntry(SettingKeys.EXCEPTION_FLAME_GRAPH, "Exception flame graph"));
    treeTable.setColumnFactory(new ColumnFactory("Exception flame graph"));
    treeTable.setTransferHandler(new NodeTransferHandler(flameGraphModel, this::getSelectedValue));
    Ui.install(flameGraphView);
  }

  private void installSelectionHandler() {
    // The instance is not stored; it is given the canvas selection through getSelectedValue.
    new TreeViewBase<FlameGraphView<TreeRowData>>(flameGraphView) {
      @Override protected @Nullable TreeRowData getSelectedNode() {
        return getSelectedValue();
      }
    };
  }

  private void installMenus(@NotNull AppResources r) {
    ActionGroup contextMenu = new ActionGroup();
    contextMenu.add(flameGraphView.getZoomInAction());
    contextMenu.add(flameGraphView.getZoomOutAction());
    contextMenu.addSeparator();

    // Both actions get a callback that rebuilds the model from its current session.
    contextMenu.add(new SelectedNodeAction(r.getIcons(), flameGraphModel, this::getSelectedValue, () -> onSnapshot(flameGraphModel.getModel().getSession())));
    contextMenu.add(FilterActions.create(flameGraphView.getCanvas(), flameGraphModel, () -> onSnapshot(flameGraphModel.getModel().getSession())));
    contextMenu.addSection("File");
    contextMenu.add(StandardActions.createFileActions(r));
    contextMenu.addSection("Tools");
    contextMenu.add(StandardActions.createToolsActions(r));

    PopupMenus.install(flameGraphView.getCanvas(), contextMenu);
  }

  public @NotNull JComponent getFlameGraphView() {
    return flameGraphView;
  }

  private @Nullable TreeRowData getSelectedValue() {
    FlameGraphNode selectedNode = flameGraphView.getCanvas().getSelectedNode();
    // Null when nothing is selected; otherwise the node's value cast to TreeRowData.
    return selectedNode == null ? null : (TreeRowData)selectedNode.getValue();
  }

  private void subscribeTo(@NotNull Observable<ProfilingSession> sessionObservable) {
    this.sessionObservable = sessionObservable;
    // The previous subscription is disposed first, so only one subscription delivers sessions at a
    // time.
    Disposables.dispose(subscription);
    // Sessions are observed on the event dispatch thread, which onSnapshot checks.
    subscription = sessionObservable.observeOn(Schedulers.edt()).subscribe(this::onSnapshot);
  }

  @UiThread
  private void onSnapshot(@NotNull ProfilingSession snapshot) {
    Assertions.checkEdt();
    flameGraphModel.update(snapshot);
  }
}
