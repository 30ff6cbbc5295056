/*
 * Shows profiling call data as a filterable tree table and keeps it in step with a stream of
 * profiling sessions. Each session received on the Swing event thread is pushed into the
 * CallTreeModel, the table is reloaded, and the invocation-count column is shown or hidden. The
 * subscription is dropped when the panel leaves the hierarchy and renewed from the stored stream
 * when it returns. The model's MarkerRegistry is shared by the activate handler, the undo entry in
 * the popup menu and updateFilters, which carries it over to each replacement model.
 */
package com.alvero.ae.calltree;

import collections.primitive.IntIntMap;
import com.alvero.actions.UndoAction;
import com.alvero.app.AppResources;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.PopupMenus;
import com.alvero.help.Scope;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.help.export.ColumnFactory;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.action.ActionGroup;
import com.alvero.help.objectset.ObjectSetBinder;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.tree.ScrollableTree;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;
import com.alvero.help.treetable.TreeWalker;
import com.alvero.ui.view.TreeView;
import com.alvero.ui.ValueFilterBox;
import com.alvero.ui.treetools.TreeActions;
import com.alvero.contract.Assertions;
import com.alvero.lang.Internal;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AppModel;
import com.alvero.method.FrameTable;
import com.alvero.method.Measure;
import com.alvero.method.MethodRef;
import com.alvero.method.ProfilingSession;
import com.alvero.method.cpu.InvocationCountColumn;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.rx.Disposables;
import com.alvero.rx.Schedulers;
import com.alvero.util.IntCounter;
import com.alvero.util.ResultHolder;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class CallTreePanel extends JPanel implements TreeView<TreeRowData> {
  @NotNull public static final SettingEntry allThreadsMerged = new SettingEntry(SettingKeys.CPU_CALL_TREE_MERGED, "Call tree - All threads merged");
  @NotNull public static final SettingEntry byThread = new SettingEntry(SettingKeys.CPU_CALL_TREE_BY_THREAD, "Call tree - By thread");

  @NotNull private final AppResources profile;
  @NotNull private final AppModel dataSource;
  @NotNull private final TreeTable<TreeRowData> treeTable;
  @NotNull private final Scope options;
  @Nullable private Observable<ProfilingSession> events;
  @Nullable private Disposable subscription;
  @NotNull private CallTreeModel treeModel;

  private final boolean merged;
  private final boolean showFilterBar;

  @NotNull
  public static CallTreePanel create(@NotNull AppResources profile, @NotNull AppModel dataSource, boolean merged,
    @NotNull Measure[] measures, @Nullable ObjectBitSet objectSet, @NotNull String measureTypePropertyName,
                                     @NotNull ColumnFactory columnFactory, @NotNull ActionGroup contextExtras,
    @Nullable SettingEntry contextFolderBinding, @NotNull String paneLabel, boolean showFilterBar, @NotNull Scope options) {
    return create(profile, dataSource, merged, measures, objectSet, measureTypePropertyName,
      columnFactory, contextExtras, contextFolderBinding, paneLabel, showFilterBar, options, null);
  }

  @NotNull
  public static CallTreePanel create(@NotNull AppResources profile, @NotNull AppModel dataSource, boolean merged,
    @NotNull Measure[] measures, @Nullable ObjectBitSet objectSet, @NotNull String measureTypePropertyName,
                                     @NotNull ColumnFactory columnFactory, @NotNull ActionGroup contextExtras,
    @Nullable SettingEntry contextFolderBinding, @NotNull String paneLabel, boolean showFilterBar, @NotNull Scope options,
    @Nullable Observable<ProfilingSession> liveSession) {
    // Builds the panel first, then subscribes it. With no live stream given, it subscribes to a
    // stream built from the data source and the panel.
    CallTreePanel panel = new CallTreePanel(profile, dataSource, merged, measures, objectSet, measureTypePropertyName,
      columnFactory, contextExtras, contextFolderBinding, paneLabel, showFilterBar, options);
    panel.subscribeTo(liveSession != null ? liveSession : Disposables.sessionUpdates(dataSource, panel));
    return panel;
  }

  @Internal
  public CallTreePanel(@NotNull AppResources profile, @NotNull AppModel dataSource, boolean merged,
    @NotNull Measure[] measures, @Nullable ObjectBitSet objectSet, @NotNull String measureTypePropertyName,
    @NotNull ColumnFactory columnFactory, @NotNull ActionGroup contextExtras,
    @Nullable SettingEntry contextFolderBinding, @NotNull String paneLabel, boolean showFilterBar, @NotNull Scope options) {
    super(new BorderLayout());
    this.profile = profile;
    this.options = options;
    // The model, the filter bar and the hits-column lookup all index by measure, so at least one
    // measure is required.
    Assertions.assertNotEmpty(measures);
    this.dataSource = dataSource;
    this.showFilterBar = showFilterBar;
    this.merged = merged;
    this.treeModel = new CallTreeModel(profile, dataSource, merged, measures, showFilterBar, options);
    this.treeTable = new TreeTableBuilder<TreeRowData>().model(treeModel).emptyText(paneLabel)
      .columnFactory(columnFactory).onActivate((editor) -> expandSelectedIfPossible()).withDefaults()
      .persistence(profile.getSettings(), measureTypePropertyName).build();

    // Registering the registry under the table is what lets code holding only the table reach the
    // expansion markers.
    MarkerRegistry expansionUndo = treeModel.getRegistry();
    MarkerRegistry.KEY.register(treeTable, expansionUndo);

    if (showFilterBar) {
      final ValueFilterBox filter = new ValueFilterBox();
      // Each filter action installs a fresh row predicate. A row must carry a non-zero measure
      // value, and its first value must then match the filter text.
      filter.addActionListener(e -> treeTable.setFilter(row -> {
        if (!NodeFilter.hasNonZeroCounts(row, treeModel.measures))
          return false;
        return filter.matches(row.values[0]);
      }));
      filter.setBorder(new EmptyBorder(5, 10, 5, 10));
      add(filter, BorderLayout.NORTH);
    }

    add(new ScrollableTree(treeTable), BorderLayout.CENTER);

    // Both constructors are called only to attach their behaviour to the table; the objects are
    // not kept.
    if (objectSet != null)
      new ObjectSetBinder(treeTable, this.dataSource, objectSet);
    else
      new NodeValueReader(treeTable);

    // A supplier, so the session is read at lookup time rather than fixed now. The session the
    // tree shows, such as a what-if tree's own, takes precedence once the tree has one.
    ContextRegistry.putSupplier(treeTable, ContextKeys.profilingSessionKey, this.dataSource::getSession);
    ContextRegistry.putSupplier(treeTable, ContextKeys.profilingSessionKey, () -> treeModel.getSession());
    ContextRegistry.putSupplier(treeTable, ContextKeys.callTreeKey, () -> treeModel.getSession());
    ContextRegistry.putSupplier(treeTable, ContextKeys.scopeKey, () -> options);

    // The binding may be null, since the folder binding parameter is optional.
    ContextRegistry.addBinding(treeTable, contextFolderBinding);

    ActionGroup contextMenu = TreeActions.with(contextExtras, TreeActions.Extra.EXPAND_SELECTED);
    UndoAction undoAction = new UndoAction();
    undoAction.setTitle("Undo \"Expand Filtered Calls\"");
    undoAction.setComponent(this);
    // The undo entry is inserted at index 2 first; the separator added at the same index then
    // pushes it to 3, so the separator comes directly before it.
    contextMenu.add(undoAction, 2);

    contextMenu.add(new ActionGroup.Separator(null), 2);
    // Undo is offered only while the registry still holds marked nodes. Each undo pops one marking
    // and reloads the table so the change shows.
    UndoAction.undoables.register(treeTable, new UndoAction.Undoable() {
      @Override public boolean canUndo() {
        return treeModel.getRegistry().hasMarkedNodes();
      }

      @Override public void undo() {
        treeModel.getRegistry().applyAndPop();
        treeTable.reload();
      }
    });
    PopupMenus.install(treeTable, contextMenu);
  }

  /**
   * The stream is kept so addNotify can subscribe again. Any earlier subscription is disposed
   * first, so at most one stays active, and updates are moved to the event thread because
   * onDataReceived touches Swing components.
   */
  public void subscribeTo(@NotNull Observable<ProfilingSession> events) {
    this.events = events;
    Disposables.dispose(subscription);
    subscription = events.observeOn(Schedulers.edt()).subscribe(this::onDataReceived);
  }

  @Override public void addNotify() {
    super.addNotify();
    if (events != null && subscription.isDisposed()) {
      subscribeTo(events);
    }
  }

  /**
   * Once disposed here, the panel subscribes to the same stream again in addNotify when it is
   * added again.
   */
  @Override public void removeNotify() {
    Disposables.dispose(subscription);
    super.removeNotify();
  }

  /**
   * Serves as the table's activate handler. It returns true only when a row is selected and
   * CallMarks reports it as marked, in which case that row is expanded through CallMarks;
   * otherwise nothing changes.
   */
  private boolean expandSelectedIfPossible() {
    TreeRowData row = treeTable.getSelectedItem();
    if (row == null)
      return false;
    if (CallMarks.isMarked(treeModel, row)) {
      CallMarks.expand(treeModel, row, treeTable);
      return true;
    }
    return false;
  }

  private void refreshExpansion() {
    restoreExpansionFrom(treeModel.getSession(), treeModel.measures, treeTable);
  }

  public static void restoreExpansion(@NotNull AppModel dataSource, @NotNull Measure[] measures,
                                      @NotNull TreeTable<?> treeTable) {
    restoreExpansionFrom(dataSource.getSession(), measures, treeTable);
  }

  /**
   * Despite its name, this only decides whether the invocation-count column is visible: shown when
   * the session has invocation counts, hidden otherwise. Measure i sits in table column i + 1, so
   * measures [time, count, size] put the count in column 2. With no count measure, nothing
   * happens.
   */
  public static void restoreExpansionFrom(@NotNull ProfilingSession events, @NotNull Measure[] measures,
                                      @NotNull TreeTable<?> treeTable) {
    int hitsColumn = -1;
    for (int i = 0; i < measures.length; i++) {
      if (measures[i] instanceof InvocationCountColumn) {
        hitsColumn = i + 1;
        break;
      }
    }
    if (hitsColumn == -1) {
      return;
    }
    boolean expandedByDefault = events.hasInvocationCounts();
    ColumnBuilder column = treeTable.getColumn(hitsColumn);
    // The builder's flag is always updated, but the table is told only when the visibility
    // actually changes.
    boolean currentValue = column.visible;
    column.visible = expandedByDefault;
    if (currentValue != expandedByDefault) {
      treeTable.setColumnVisible(hitsColumn, expandedByDefault);
    }
  }

  /**
   * Order matters: the model must hold the new session before the reload, and the column check
   * runs on the reloaded table.
   */
  @Internal private void onDataReceived(@NotNull ProfilingSession events) {
    treeModel.update(events);
    treeTable.reload();
    refreshExpansion();
  }

  public boolean isEmpty() {
    return treeTable.getRowCount() == 0;
  }

  /**
   * Replaces the model with one built from the new measures and the data source's current session.
   * The old registry is moved onto the new model and registered again, so pending expansion undos
   * still apply.
   */
  public void updateFilters(@NotNull Measure[] measures) {
    MarkerRegistry expansionUndo = treeModel.getRegistry();
    treeModel = new CallTreeModel(profile, dataSource, merged, measures, showFilterBar, options);
    treeModel.update(dataSource.getSession());
    treeModel.setRegistry(expansionUndo);
    MarkerRegistry.KEY.register(treeTable, expansionUndo);
    treeTable.setModel(treeModel, treeModel.getColumns());
    refreshExpansion();
    treeTable.reload();
  }

  @Override @NotNull public JComponent getComponent() {
    return this;
  }

  @Override @NotNull public TreeTable<TreeRowData> getTable() {
    return treeTable;
  }

  /**
   * Selects the table row closest to the given frame. Each frame on the path from row up to its
   * root gets a level: row itself is -1, its parent -2, and so on.
   */
  public void revealRow(int row) {
    IntIntMap methodsNodes = new IntIntMap();

    FrameTable frameTable = dataSource.getSession().getFrameTable();
    int level = 0;
    for (int frame = row; frame >= 0; frame = frameTable.parentOf(frame)) {
      methodsNodes.put(frame, --level);
    }

    final ResultHolder<TreeRowData> result = new ResultHolder<>();
    final IntCounter levels = new IntCounter(Integer.MIN_VALUE);

    TreeWalker<TreeRowData> finder = new TreeWalker<TreeRowData>(treeTable.getTreeModel()) {
      @Override protected boolean visit(@NotNull TreeRowData o) {
        Object data = o.data;
        if (data instanceof MethodRef) {
          int methodId = ((MethodRef)data).getMethodId();
          // Stored levels are never 0, so 0 stands for an id that is not on the path. For a path 7
          // → 3 → 1, nodes for 1 (-3), then 3 (-2), then 7 (-1) are taken in turn. The strict
          // comparison keeps the first node seen at each level.
          final int nodeLevel = methodsNodes.get(methodId);
          // Select the node closest to the method
          // While searching the tree we may encounter the same method many times (nodes on the same level),
          // so make sure to select node once
          if (nodeLevel != 0 && nodeLevel > levels.get()) {
            result.set(o);
            levels.set(nodeLevel);
            if (nodeLevel == -1) {
              Assertions.assertEquals(row, methodId);
              // If we got here than method with id "row" was found so there is no sense to continue search.
              return false;
            }
          }
        }
        return true;
      }
    };

    finder.walk();
    TreeRowData node = result.get();
    // If no node on the path is found, the selection stays unchanged.
    if (node == null)
      return;
    treeTable.select(node);
    ClipboardUtil.scrollToSelection(treeTable);
  }
}
