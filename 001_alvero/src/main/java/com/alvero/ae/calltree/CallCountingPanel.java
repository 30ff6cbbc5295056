/*
 * Lists methods with their invocation counts in a tree table whose root is hidden, or lists the
 * change in counts when a delta is given. The panel subscribes to session updates, observed on the
 * Swing event thread, and reloads the table on each event. The subscription is disposed in
 * removeNotify and created again in addNotify, so a panel reloads only while it is in a component
 * hierarchy.
 */
package com.alvero.ae.calltree;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.base.UiThread;
import com.alvero.app.AppResources;
import com.alvero.method.AppModel;
import com.alvero.method.MethodInfo;
import com.alvero.rx.Disposables;
import com.alvero.rx.Schedulers;
import com.alvero.help.Anchor;
import com.alvero.help.CallTreeOptions;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.help.PopupMenus;
import com.alvero.help.Scope;
import com.alvero.ui.action.ActionGroup;
import com.alvero.help.export.ColumnFactory;
import com.alvero.ui.tree.ScrollableTree;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;
import com.alvero.ui.view.TreeView;

import io.reactivex.rxjava3.disposables.Disposable;

import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public final class CallCountingPanel extends JPanel implements TreeView<MethodInfo> {

  private final @NotNull TreeTable<MethodInfo> treeTable;

  private final @NotNull AppModel appModel;

  /**
   * Replaced by a new subscription whenever addNotify finds the old one disposed.
   */
  private @NotNull Disposable subscription;

  @UiThread
  public CallCountingPanel(
    @NotNull AppResources appResources, @NotNull AppModel appModel, @NotNull String name, @NotNull ColumnFactory columnFactory,
    @NotNull ActionGroup actions, @NotNull String columnTitle, @NotNull Scope scope, @Nullable MeasureDelta delta)
  {
    super(new GridBagLayout());
    this.appModel = appModel;
    // The options are derived from the scope; a null delta gives plain counts, and a non-null one
    // gives difference columns.
    InvocationCountModel model = new InvocationCountModel(appResources, appModel, CallTreeOptions.forScope(scope), delta);
    treeTable = new TreeTableBuilder<MethodInfo>()
      .model(model)
      .emptyText(columnTitle)
      .columnFactory(columnFactory)
      .rootVisible(false)
      .withDefaults()
      .persistence(appResources.getSettings(), name)
      .build();

    ScrollableTree scrollableTree = new ScrollableTree(treeTable);
    add(scrollableTree, new GridConstraints(0, 0, 1, 1, 1.0, 1.0, Anchor.CENTER, FillMode.BOTH));

    PopupMenus.install(treeTable, actions);

    new NodeValueReader(treeTable);

    // Subscribing here makes the panel reload even before it is first shown; the isDisposed check
    // in addNotify keeps the first addition from creating a second subscription.
    subscription = Disposables.sessionUpdates(appModel, this).observeOn(Schedulers.edt()).subscribe(event -> reload());
  }

  @Override
  public void addNotify() {
    super.addNotify();
    if (subscription.isDisposed()) {
      subscription = Disposables.sessionUpdates(appModel, this).observeOn(Schedulers.edt()).subscribe(event -> reload());
    }
  }

  /**
   * Disposing here stops reloads for a removed panel. The subscription is made again in
   * addNotify, so a panel added again resumes reloading.
   */
  @Override
  public void removeNotify() {
    Disposables.dispose(subscription);
    super.removeNotify();
  }

  private void reload() {
    treeTable.reload();
  }

  @Override
  public @NotNull JComponent getComponent() {
    return this;
  }

  @Override
  public @NotNull TreeTable<MethodInfo> getTable() {
    return treeTable;
  }
}
