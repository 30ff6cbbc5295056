/*
 * Shows the event tables of the latest profiling session as a one-column tree, with counts,
 * optional call-site markers and, while configuring, checkboxes that record in the shared TableSet
 * which tables are included. Sessions come from an observable, pass a ChangeFilter that drops a
 * repeat of the same instance, and are delivered on the event thread. There onSnapshot rebuilds
 * the EventTree, reloads the model and expands tables. EventTreeModel reads eventTree, filter,
 * configuring and showCallSites from the enclosing panel each time it is queried, so a change to
 * any of these shows only after a reload. Checking a row cascades to all its descendants and then
 * fires one change on the TableSet.
 */
package com.alvero.ae.grouping;

import com.alvero.actions.ActionFactory;
import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.help.Anchor;
import com.alvero.help.Colors;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.help.IconRegistry;
import com.alvero.help.PopupMenus;
import com.alvero.help.Spacing;
import com.alvero.ui.HyperlinkHandler;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.format.CountFormat;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.help.tree.ColumnBase;
import com.alvero.help.tree.ModelListenerBase;
import com.alvero.ui.tree.ScrollableTree;
import com.alvero.help.tree.SelectionHandler;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;
import com.alvero.method.EventFilter;
import com.alvero.method.EventTable;
import com.alvero.method.EventTree;
import com.alvero.method.ProfilingSession;
import com.alvero.method.ProtocolNames;
import com.alvero.rx.Disposables;
import com.alvero.rx.Schedulers;
import com.alvero.util.Comparisons;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class EventsPanel extends JPanel {
  @NotNull private final AppResources context;
  /**
   * Null until the first session arrives; selectNode does nothing while it is null.
   */
  @Nullable2 private ProfilingSession snapshot;
  /**
   * When null, counts are raw row counts and every root is shown; otherwise the filter decides
   * both.
   */
  @Nullable2 private final EventFilter filter;
  @NotNull private final TableSet state;
  @NotNull private final JLabel titleLabel;
  @NotNull private final TreeTable<EventTable> treeTable;
  @NotNull public final ScrollableTree scrollPane;
  @NotNull private final Observable<ProfilingSession> changes;
  @NotNull private Disposable subscription;
  /**
   * Rebuilt for each session; the model returns no roots while it is null.
   */
  @Nullable2 private EventTree eventTree;
  /**
   * When true the title changes and rows show checkboxes that can be edited.
   */
  private boolean configuring;
  private boolean showCallSites;
  @NotNull private final ArrayList<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
  /**
   * While true, the next session expands every non-empty table; setFirstUpdate can set it to true
   * again.
   */
  private boolean firstUpdate = true;
  /**
   * Tables that had a zero count at the previous session, so that only tables that have just
   * gained events are expanded.
   */
  @NotNull private final ArrayList<EventTable> previousNodes = new ArrayList<EventTable>();

  public EventsPanel(@NotNull final AppResources context,
                     @Nullable2 final EventFilter filter,
                     @NotNull final TableSet state,
                     @NotNull final Observable<ProfilingSession> views) {
    super(new GridBagLayout());
    this.context = context;
    this.filter = filter;
    this.state = state;

    treeTable = new TreeTableBuilder<EventTable>().model(new EventTreeModel()).build();
    treeTable.getTableHeader().setVisible(false);
    treeTable.setCollapsedIcon(IconRegistry.rightTriangleIcon);
    treeTable.setExpandedIcon(IconRegistry.bottomTriangleIcon);
    treeTable.setShowGrid(false);
    treeTable.setRootVisible(false);

    titleLabel = new JLabel();
    updateTitle();
    add(titleLabel,
        new GridConstraints(0, 0, 1, 1, 0.0, 0.0, Anchor.WEST, FillMode.NONE, new Insets(5, 10, 4, 10)));

    scrollPane = new ScrollableTree(treeTable);
    add(scrollPane, new GridConstraints(0, 1, 1, 1, 1.0, 1.0, Anchor.CENTER, FillMode.BOTH));

    final ActionGroup group = ActionFactory.create(ActionFactory.ActionType.EXPAND_COLLAPSE_ALL);
    {
      group.add(new SelectionAction("Select All", true));
      group.add(new SelectionAction("Unselect All", false));
    }
    PopupMenus.install(treeTable, group);

    // Selection is tracked by table id, and each change is passed on to the registered listeners.
    new SelectionHandler<EventTable>(treeTable) {
      @NotNull
      protected Object getKey(@NotNull EventTable value) {
        return value.id;
      }

      protected void selectionChanged(@Nullable2 EventTable value) {
        notifySelectionChanged(value);
      }
    };

    // The one ChangeFilter instance is shared by every subscription to changes, so the last
    // session it saw carries over when addNotify subscribes again.
    changes = views.filter(new ChangeFilter()).observeOn(Schedulers.edt());
    subscription = changes.subscribe(new Consumer<ProfilingSession>() {
      public void accept(@NotNull final ProfilingSession snapshot) {
        onSnapshot(snapshot);
      }
    });
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // The constructor subscribes at once, so this only resubscribes after removeNotify has
    // disposed the subscription.
    if (subscription.isDisposed()) {
      subscription = changes.subscribe(this::onSnapshot);
    }
  }

  @Override
  public void removeNotify() {
    // After removal no snapshots arrive until the panel is added again, which subscribes again in
    // addNotify.
    Disposables.dispose(subscription);
    super.removeNotify();
  }

  private void onSnapshot(@NotNull final ProfilingSession snapshot) {
    this.snapshot = snapshot;
    eventTree = new EventTree(snapshot.getEventStore().getTables());
    // The reload comes before getNodes so the nodes read below belong to the new session's tree.
    refreshTree();

    final EventTable[] nodes = treeTable.getTreeModel().getNodes();

    // Expands tables that have events, on later updates only those that had none before
    final ArrayList<EventTable> expandedNodes = new ArrayList<EventTable>();

    if (firstUpdate) {
      firstUpdate = false;
      // first update
      for (EventTable n : nodes) {
        if (countOf(n) != 0) {
          expandedNodes.add(n);
        }
      }
    }
    else {
      for (EventTable n : nodes) {
        // Example: a table with 0 events in one session and 4 in the next is expanded on the
        // second; a table with 3 in both is expanded only on the first update.
        if (countOf(n) != 0 && previousNodes.contains(n)) {
          expandedNodes.add(n);
        }
      }
    }
    for (EventTable n : expandedNodes) {
      treeTable.expand(n, Integer.MAX_VALUE);
    }

    // Recorded after expanding, so the next session compares against this session's empty tables.
    previousNodes.clear();
    for (EventTable n : nodes) {
      if (countOf(n) == 0) {
        previousNodes.add(n);
      }
    }
  }

  public void addSelectionListener(@NotNull final SelectionListener l) {
    selectionListeners.add(l);
  }

  public void removeSelectionListener(@NotNull final SelectionListener l) {
    // Removing a listener that was never added is treated as a contract failure.
    if (!selectionListeners.remove(l)) {
      Assertions.fail();
    }
  }

  private void notifySelectionChanged(@Nullable2 final EventTable value) {
    for (final SelectionListener l : selectionListeners) {
      l.selectionChanged(value);
    }
  }

  public static interface SelectionListener {
    void selectionChanged(@Nullable2 EventTable node);
  }

  private void updateTitle() {
    titleLabel.setText(configuring ? "Configure included events:" : "Events:");
  }

  @Nullable2
  EventTable getSelectedNode() {
    return treeTable.getSelectedValue();
  }

  public void selectNode(@NotNull final EventTable node) {
    // Before any session there is no tree to select in, so the request is dropped.
    if (snapshot == null) {
      return;
    }

    if (eventTree == null) {
      onSnapshot(snapshot);
    }

    treeTable.select(node);
  }

  private void renderNode(@NotNull final EventTable node,
                          @NotNull final JCheckBox checkbox,
                          @NotNull final HyperlinkHandler c) {
    final int count = countOf(node);

    // The checkbox shows only while configuring, and a table with no events can be neither toggled
    // nor shown as included.
    checkbox.setVisible(configuring);
    checkbox.setEnabled(count > 0);
    checkbox.setSelected(count > 0 && state.isIncluded(node));

    // A marker and gap are added only when call sites are on and the table's info has a call site.
    if (showCallSites) {
      final CallSiteInfo info = state.getCallSiteInfo(node);
      if (info.callSite != null) {
        c.appendIcon(new CallSiteMarker(info));
        c.appendGap(Spacing.SMALL);
      } else {
        Comparisons.noOp();
      }
    }
    c.appendStyled(node.getName(), count > 0 ? Colors.NORMAL : Colors.GRAYED);
    c.appendGap(Spacing.SMALL);
    c.appendStyled("(", Colors.GRAYED);
    c.appendStyled(CountFormat.format(count), Colors.GRAYED);
    c.appendStyled(")", Colors.GRAYED);

    // Full tables get an icon and a note after the count.
    if (node.isFull()) {
      c.appendGap(Spacing.SMALL);
      c.appendIcon(context.getIcons().eventTableFullIcon);
      c.appendGap(Spacing.SMALL);
      c.appendStyled("full - recording stopped", Colors.NORMAL);
    }
  }

  private int countOf(@NotNull final EventTable node) {
    // The same count drives rendering, checkbox state, editability and expansion, so a filter
    // changes all of them together.
    if (filter == null) {
      return node.getRowCount();
    }
    else {
      return filter.countRows(node);
    }
  }

  void setNodeChecked(@NotNull final EventTable node, final boolean value) {
    // Falls back to a tree built from the table's owner when no session has been shown, so
    // descendants are still reached.
    applyCheckedRecursive(node, eventTree != null ? eventTree :
                                new EventTree(node.owner.getTables()), value);
    // Fired once after the whole subtree is updated rather than once per table.
    state.fireChanged();
  }

  private void applyCheckedRecursive(@NotNull final EventTable node,
                                     @NotNull final EventTree eventTree,
                                     final boolean value) {
    state.setIncluded(node, value);
    // Tells the model the row changed so it repaints with the new checkbox state.
    treeTable.getTreeModel().nodeChanged(node);
    for (EventTable child : eventTree.getChildren(node)) {
      applyCheckedRecursive(child, eventTree, value);
    }
  }

  private class SelectionAction extends ActionItem {
    private final boolean selectAll;

    public SelectionAction(@NotNull final String name, final boolean selectAll) {
      setTitle(name);
      this.selectAll = selectAll;
    }

    public void perform(@NotNull final ComponentContext context) {
      final EventTree eventTree = EventsPanel.this.eventTree;
      // Does nothing before the first session.
      if (eventTree == null) {
        return;
      }
      // Walks every root of the tree, including roots the filter keeps out of the model.
      for (EventTable n : eventTree.getRoots()) {
        applyCheckedRecursive(n, eventTree, selectAll);
      }
      state.fireChanged();
    }
  }

  public void setConfiguring(final boolean configuring) {
    // An unchanged value returns early so no reload is done.
    if (this.configuring == configuring) {
      return;
    }

    this.configuring = configuring;
    updateTitle();
    // A reload is needed because renderNode and canSelect read configuring on each call.
    refreshTree();
  }

  private void refreshTree() {
    treeTable.reload();
  }

  public void setFirstUpdate(boolean firstUpdate) {
    this.firstUpdate = firstUpdate;
  }

  public void setShowCallSites(boolean showCallSites) {
    if (this.showCallSites != showCallSites) {
      this.showCallSites = showCallSites;
      // Call-site markers are added in renderNode, so rows must be redrawn.
      refreshTree();
    }
  }

  @NotNull
  public static final Comparator<EventTable> EVENT_ORDER = new Comparator<EventTable>() {
    public int compare(final EventTable e1, final EventTable e2) {
      final String name1 = e1.getName();
      final String name2 = e2.getName();

      // Custom tables come after the others, ordered by name ignoring case.
      if (e1.isCustom() || e2.isCustom()) {
        // A custom table sorts after a non-custom one; two custom tables sort by name ignoring
        // case.
        return e1.isCustom() != e2.isCustom() ? (e1.isCustom() ? 1 : -1) : name1.compareToIgnoreCase(name2);
      }

      final int category1;
      final int category2;
      // Two lifecycle tables use the Open/Close ranks; any other pair, including one lifecycle and
      // one not, uses the name categories.
      if (e1.isLifecycle() && e2.isLifecycle()) {
        category1 = lifecycleRank(name1);
        category2 = lifecycleRank(name2);
      }
      else {
        category1 = categoryRank(name1);
        category2 = categoryRank(name2);
      }

      if (category1 != category2) {
        return Comparisons.compare(category1, category2);
      }
      else if (e1.isLifecycle() && e2.isLifecycle()) {
        // Lifecycle tables of equal rank, such as two that are neither Open nor Close, keep the
        // order of their ids.
        return Comparisons.compare(e1.id, e2.id);
      }
      else {
        return name1.compareToIgnoreCase(name2);
      }
    }

    private int lifecycleRank(@NotNull final String name) {
      // Open ranks 0 and Close 2, so every other lifecycle table falls between them.
      if (name.equals("Open")) {
        return 0;
      }
      else if (name.equals("Close")) {
        return 2;
      }
      return 1;
    }

    private int categoryRank(@NotNull final String name) {
      // Substring tests use the lower-cased name and run in order, so the first match wins: "File
      // Channel" contains "channel" and ranks 3, not 4.
      final String name_l = name.toLowerCase();
      if (name_l.contains("web") || name_l.contains("servlet")) {
        return 1;
      }
      else if (name_l.contains(ProtocolNames.DATABASE)
               || name_l.contains("mongo")
               || name_l.contains("hbase")
               || name_l.contains("cassandra")
               || name_l.contains("jpa")) {
        return 2;
      }
      else if (name_l.contains("socket") || name_l.contains("channel")) {
        return 3;
      }
      else if (name_l.contains("file")) {
        return 4;
      }
      else if (name_l.contains("process")) {
        return 5;
      }
      else if (name_l.contains("thread")) {
        return 6;
      }
      else if (name.equals("Class Loading")) {
        return 7;
      }
      else if (name.equals("Message")) {
        return 8;
      }

      // Unmatched names rank 10, after every listed category.
      return 10;
    }
  };

  public final class EventTreeModel extends TreeModelBase<EventTable> {
    public EventTreeModel() {
      super(EventTable.EMPTY_ARRAY);
      addColumn(ColumnBuilder.create("Name").comparator(EVENT_ORDER).listener(new RowChangeHandler()).renderer(new ColumnBase<EventTable>() {
        protected void renderValue(@NotNull final EventTable node) {
          renderNode(node, checkBox, writer);
        }
      }).weight(1));
    }

    @NotNull
    protected EventTable[] getRootNodes() {
      if (eventTree == null) {
        return EventTable.EMPTY_ARRAY;
      }

      final ArrayList<EventTable> nodes = new ArrayList<EventTable>();
      for (EventTable e : eventTree.getRoots()) {
        // Only roots are passed through the filter; children from getChildNodes are not.
        if (EventFilter.accepts(e, filter)) {
          nodes.add(e);
        }
      }
      return nodes.toArray(EventTable.EMPTY_ARRAY);
    }

    @NotNull
    protected EventTable[] getChildNodes(@NotNull final Object node) {
      if (eventTree == null) Assertions.fail();
      return eventTree.getChildren((EventTable) node).toArray(EventTable.EMPTY_ARRAY);
    }

    public boolean canSelect(@NotNull final EventTable node, final int column) {
      // Editable only while configuring, in column 0, and only for tables whose displayed count
      // is positive.
      return configuring && column == 0 && countOf(node) > 0;
    }

    public void setNodeValue(@NotNull final EventTable node, final int column, @NotNull final Object value) {
      if (column == 0) {
        // A column-0 value is the checkbox's Boolean; setNodeChecked runs only on a real change,
        // so the TableSet does not fire for a repeat.
        final boolean checked = (Boolean)value;
        if (state.isIncluded(node) != checked) {
          setNodeChecked(node, checked);
        }
      }
    }

    @NotNull
    public Object getSortValue(@NotNull final EventTable item) {
      return item.id;
    }

    private final class RowChangeHandler extends ModelListenerBase<EventTable> {
      /**
       * Change events render through renderNode like normal rows, so both show the same text.
       */
      protected void renderEvent(@NotNull final ChangeEvent<? extends EventTable> event) {
        renderNode(event.value, checkBox, writer);
      }
    }
  }
}
