/*
 * Shows probe event tables as a call tree whose columns count, for each frame, the events recorded
 * in that frame or in any frame beneath it. Each table from the TableSet with events becomes a
 * TableSeries measure. buildSeries rebuilds all of them when the table set fires or when a
 * filtered session change arrives on the EDT, and hands them to the CallTreePanel through
 * updateFilters. The popup's table actions read the tableSeries list from the last rebuild, so
 * they only offer tables that have events under the selected frame. Every selected-frame lookup
 * walks an event's frame up through FrameTable.parentOf until it reaches a negative index.
 */
package com.alvero.ae.grouping;

import collections.primitive.IntBitSet;
import collections.primitive.IntIntMap;

import com.alvero.actions.StandardActions;
import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.method.AppModel;
import com.alvero.method.EventFilter;
import com.alvero.method.EventSetFilter;
import com.alvero.method.EventTable;
import com.alvero.method.FinalizerInfo;
import com.alvero.method.FrameNode;
import com.alvero.method.FrameTable;
import com.alvero.method.IndexIterator;
import com.alvero.method.Measure;
import com.alvero.method.NavigationTarget;
import com.alvero.method.ProfilingSession;
import com.alvero.rx.Disposables;
import com.alvero.rx.Schedulers;
import com.alvero.swing.Ui;
import com.alvero.help.export.ColumnFactory;
import com.alvero.help.ActionUtils;
import com.alvero.help.Anchor;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.help.IconRegistry;
import com.alvero.help.Scope;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.actions.GroupStyle;
import com.alvero.ae.calltree.CallTreePanel;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ui.timeline.TimelineMode;
import com.alvero.util.MessageDialogs;
import com.alvero.util.SnapshotException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

final class ProbesCallTreePanel extends JPanel {
  @NotNull
  private final AppResources resources;
  @NotNull
  private final AppModel model;
  @NotNull
  private final CallTreePanel callTree;
  @NotNull
  private final TableSet tables;
  @NotNull
  final TimelinePanel timeline;
  @Nullable2
  private final EventFilter eventFilter;
  /**
   * Filled by buildSeries with the non-empty series only. TableMenuAction.update reads it, so it
   * matches the columns last handed to the call tree.
   */
  private final ArrayList<TableSeries> tableSeries = new ArrayList<>();
  @NotNull
  private final Observable<ProfilingSession> changes;
  /**
   * Disposed in removeNotify and made again in addNotify.
   */
  @NotNull
  private Disposable subscription;

  public ProbesCallTreePanel(@NotNull AppResources resources, @NotNull TimelinePanel timeline, @NotNull AppModel model, @Nullable2 EventFilter eventFilter, @NotNull TableSet tables, @NotNull Observable<ProfilingSession> changed) {

    super(new GridBagLayout());

    Ui.install(this);

    this.resources = resources;
    this.model = model;
    this.eventFilter = eventFilter;
    this.timeline = timeline;
    this.tables = tables;
    // Any change in the table set rebuilds every series and pushes the new columns to the call
    // tree.
    this.tables.addListener(this::refresh);

    final JLabel popups = new JLabel();
    add(popups, new GridConstraints(4, 0, 1, 1, 1, 0, Anchor.WEST, FillMode.NONE));

    final ActionGroup nav = new ActionGroup();
    nav.addSection("View in");
    // Each View in entry is a popup listing the tables that have events under the selected frame.
    // Picking one navigates to the first such event.
    nav.add(new TableMenuAction("View in Table") {
      @Override
      protected void onEventSelected(@NotNull NavigationTarget selection) {
        ActionUtils.prepareTableView(ProbesCallTreePanel.this);
        ProbesCallTreePanel.this.timeline.navigate(selection, true);
      }
    });
    nav.add(new TableMenuAction("View in Timeline") {
      @Override
      protected void onEventSelected(@NotNull NavigationTarget selection) {
        ActionUtils.prepareTimelineView();
        ProbesCallTreePanel.this.timeline.showInTimeline(selection);
      }
    });
    nav.add(new SelectedEventAction());

    nav.addSeparator();
    nav.add(new ViewEventsInNewTabAction());
    nav.addSeparator();

    nav.addSeparator();

    nav.addSection("File");
    nav.add(StandardActions.createFileActions(resources));
    nav.addSection("Tools");
    nav.add(StandardActions.createToolsActions(resources));

    // The initial measures give one column per table that has events.
    this.callTree = CallTreePanel.create(resources, model, true, buildSeries(), null, "probes.calltree", new ColumnFactory("Call tree (probes)"), nav,
        null, "No events to show", false, Scope.OTHER);

    add(this.callTree, new GridConstraints(0, 1, 5, 1, 1, 1, Anchor.CENTER, FillMode.BOTH));

    // Refreshes run on the EDT because they update Swing components. removeNotify disposes the
    // subscription and addNotify makes it again.
    this.changes = changed.filter(new ChangeFilter()).observeOn(Schedulers.edt());
    this.subscription = changes.subscribe(s -> {
      refresh();
    });

  }

  @Override
  public void addNotify() {
    super.addNotify();
    // The constructor's subscription stays live until the first removeNotify, so a new one is only
    // made after disposal. Without this check, two subscriptions would each refresh on every
    // change.
    if (subscription.isDisposed()) {
      subscription = changes.subscribe(s -> refresh());
    }
  }

  @Override
  public void removeNotify() {
    Disposables.dispose(subscription);

    super.removeNotify();
  }

  private void refresh() {
    // Rebuilds every series from scratch, which rescans all filtered rows of every table.
    callTree.updateFilters(buildSeries());
  }

  /**
   * A call-tree column. For each frame, it holds the number of the table's filtered events whose
   * stack includes that frame. The counts are computed once, in the constructor, against the
   * session current at that moment.
   */
  final class TableSeries extends Measure {
    @NotNull
    private final ProfilingSession store;
    @NotNull
    private final EventTable table;
    private final IntIntMap eventsCounts;

    public TableSeries(@NotNull EventTable table) {
      this.table = table;
      store = model.getSession();

      final FrameTable fl = store.getFrameTable();
      final IntIntMap counts = new IntIntMap();
      final IndexIterator it = table.rows(eventFilter);
      while (it.hasNext()) {
        final int eventIndex = table.frameOf(it.nextIndex());
        int frameIndex = eventIndex;
        // The walk adds one to the event's own frame and to every ancestor. Example: two events at
        // frame 7 and one at frame 3, where 7's parent is 3, 3's parent is 0 and 0's parent is
        // negative, give counts 7:2, 3:3 and 0:3.
        while (frameIndex >= 0) {
          counts.addTo(frameIndex, 1);

          frameIndex = fl.parentOf(frameIndex);
        }
      }
      eventsCounts = counts;
    }

    @Override
    public long getValue(int frameIndex) {
      // All four value methods read the same count map and ignore their session and finalizer
      // arguments.
      return getValueForSession(store, frameIndex);
    }

    @Override
    public long getValueForSession(@NotNull ProfilingSession store, int frameIndex) {
      return eventsCounts.get(frameIndex);
    }

    @Override
    public long getValueForNode(@NotNull FinalizerInfo finalizer, int frameIndex) {
      return getValueForSession(store, frameIndex);
    }

    @Override
    public long getValueForNodeInSession(@NotNull ProfilingSession store, @NotNull FinalizerInfo finalizer, int frameIndex) {
      return getValueForSession(this.store, frameIndex);
    }

    @Override
    @NotNull
    public String getName() {
      // The table name serves as both the column name and its description.
      return table.getName();
    }

    @Override
    @NotNull
    public String getDescription() {
      return table.getName();
    }

    @Override
    public boolean isPercentageShown() {
      return false;
    }
  }

  /**
   * Clears tableSeries first, so the menu never sees series left over from an earlier rebuild.
   */
  private Measure[] buildSeries() {
    tableSeries.clear();
    final ArrayList<Measure> measures = new ArrayList<>();
    for(EventTable table : tables.getTables()) {
      final TableSeries series = new TableSeries(table);
      // A zero count at frame 0 drops the table, so it gets neither a column nor a menu entry.
      if(series.getValue(0) == 0) {
        continue;
      }
      measures.add(series);
      tableSeries.add(series); //put here to avoid adding empty groups
    }

    // When every table was dropped, a single all-zero column named Nothing is returned, so the
    // call tree still receives one measure.
    if (measures.isEmpty()) {
      //we should have at least one group
      measures.add(new Measure() {
        @Override
        public long getValue(int methodIndex) {
          return 0;
        }

        @Override
        public long getValueForSession(@NotNull ProfilingSession store, int methodIndex) {
          return 0;
        }

        @Override
        public long getValueForNode(@NotNull FinalizerInfo finalizer, int methodIndex) {
          return 0;
        }

        @Override
        public long getValueForNodeInSession(@NotNull ProfilingSession store, @NotNull FinalizerInfo finalizer, int methodIndex) {
          return 0;
        }

        @Override
        @NotNull
        public String getName() {
          return "Nothing";
        }

        @Override
        @NotNull
        public String getDescription() {
          return "";
        }

        @Override
        public boolean isPercentageShown() {
          return false;
        }
      });
    }

    return measures.toArray(Measure.EMPTY_ARRAY);
  }

  /**
   * Reveals a table row's frame in the call tree. If the table is excluded from the timeline, the
   * user is first asked to include it. Any dialog answer other than index 0, Include Table,
   * returns without revealing anything.
   */
  void openInCallTree(@NotNull EventTable table, int row) {
    final int frameIndex = table.frameOf(row);
    // A frame index of 0 or below is treated as a missing stack trace and raises a
    // SnapshotException to the caller.
    if(frameIndex <= 0) {
      throw new SnapshotException("The event has no associated stack trace, thus cannot be opened in Call Tree");
    }

    if(!tables.isIncluded(table)) {
      if(MessageDialogs.show("Table \"" + table.getName() + "\" is not currently included to the timeline",
          "Demo Suite 2025.3-b144", new String[]{"Include Table", "Cancel"}, 0) == 0) {
        // The table is switched on and the filter change is fired before the reveal is queued.
        timeline.tableFilter.setIncluded(table, true);
        timeline.tableFilter.fireChanged();
      } else {
        return;
      }
    }

    // The call tree takes the session again when it is shown, which may be what brought it up;
    // the row is revealed after that.
    SwingUtilities.invokeLater(() -> callTree.revealRow(frameIndex));
  }

  /**
   * Gathers the row numbers of filtered events, from every table, whose stack contains the frame
   * selected in the call tree. With no selection, the set comes back empty.
   */
  private IntBitSet collectSelectedEvents() {
    final IntBitSet events = new IntBitSet();

    final FrameNode selectedMethod = new ComponentContext(callTree.getTable()).getData(ContextKeys.frameNodeKey);
    if(selectedMethod == null) return events;

    final ProfilingSession io = model.getSession();
    final FrameTable fl = io.getFrameTable();
    for (EventTable table : tables.getTables()) {
      final IndexIterator it = table.rows(eventFilter);
      while (it.hasNext()) {
        final int eventIndex = it.nextIndex();

        int frameIndex = table.frameOf(eventIndex);
        while (frameIndex >= 0) {
          // The first matching ancestor ends the walk, so each event is added at most once.
          if(frameIndex == selectedMethod.getId()) {
            events.add(table.getRowNumber(eventIndex));
            break;
          } else {
            frameIndex = fl.parentOf(frameIndex);
          }
        }
      }
    }
    return events;
  }

  private final class ViewEventsInNewTabAction extends ActionItem {
    public ViewEventsInNewTabAction() {
      setTitle("View Events in New Tab");
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
      final SessionStatusPanel statusPanel = context.getData(ContextKeys.tabKey);
      if (statusPanel == null) {
        throw new SnapshotException("This action is available in captured snapshots only");
      }

      // The timeline's range selection is applied before the events are collected.
      timeline.rangeSelector.applySelection();

      final IntBitSet events = collectSelectedEvents();
      if(events.isEmpty()) {
        throw new SnapshotException("No events are selected");
      }
      // The new tab's timeline is filtered to exactly the collected rows.
      final EventSetFilter selection = new EventSetFilter(model, events);

      final IconRegistry icons = resources.getIcons();

      // The panel is built through Disposables.create with the model, which supplies the change
      // stream that createTimeline passes on.
      final TimelinePanel eventsPanel = Disposables.create(model, (Observable<ProfilingSession> changed) -> {
        return createTimeline(selection, changed);
      });

      statusPanel.getTabs().addTab("Events in Range", icons.eventsTabIcon, eventsPanel);
    }

    @NotNull
    private TimelinePanel createTimeline(@NotNull EventFilter selection, @NotNull Observable<ProfilingSession> changed) {
      return new TimelinePanel(resources, model, selection, timeline.getSettings(), TimelineMode.ALL, changed);
    }

  }

  abstract class TableMenuAction extends ActionGroup {
    public TableMenuAction(String title) {
      setTitle(title);
      setStyle(GroupStyle.POPUP);
    }

    /**
     * Rebuilds the items on every call. The group is disabled when no frame is selected. Otherwise
     * it gets one item per series whose count at the selected frame is non-zero.
     */
    @Override
    public final void update(@NotNull ComponentContext context) {
      clearItems();

      final FrameNode selectedMethod = context.getData(ContextKeys.frameNodeKey);
      if(selectedMethod == null) {
        setEnabled(false);
        return;
      }
      setEnabled(true);

      for (TableSeries series : tableSeries) {
        if (series.getValue(selectedMethod.getId()) == 0) {
          continue;
        }

        final EventTable table = series.table;
        add(new ActionItem() {
          {
            setTitle(table.getName());
          }

          @Override
          public void perform(@NotNull ComponentContext context) {
            // The selection is read again from the call tree when the item is performed, so the
            // event found follows the current selection rather than the one seen during update.
            NavigationTarget selection = findEventInSelection(table);
            if (selection != null) {
              onEventSelected(selection);
            }
          }
        });
      }
    }

    protected abstract void onEventSelected(@NotNull NavigationTarget selection);

  }

  /**
   * Returns the first row, in allRows order and without eventFilter, whose stack contains the
   * selected frame. Returns null when nothing is selected, when the table is excluded, or when no
   * row matches.
   */
  private NavigationTarget findEventInSelection(@NotNull EventTable table) {
    final FrameNode selectedMethod = new ComponentContext(callTree.getTable()).getData(ContextKeys.frameNodeKey);
    if(selectedMethod == null) {
      return null;
    }

    if(!tables.isIncluded(table)) {
      return null;
    }

    final FrameTable fl = model.getSession().getFrameTable();
    final IndexIterator it = table.allRows();
    while (it.hasNext()) {
      final int eventIndex = it.nextIndex();

      int frameIndex = table.frameOf(eventIndex);
      while (frameIndex >= 0) {
        if(frameIndex == selectedMethod.getId()) {
          return new NavigationTarget(table, eventIndex);
        } else {
          frameIndex = fl.parentOf(frameIndex);
        }
      }
    }
    return null;
  }

  private NavigationTarget selectedEvent() {
    // Uses the first row number from the collected set, or null when the set is empty.
    final Integer index = collectSelectedEvents().first();
    if (index  == null) {
      return null;
    } else {
      if (index <= 0) {
        Assertions.reportFailure();
      }
      return new NavigationTarget(model, index);
    }
  }

  /**
   * Supplies the navigation action with the first event found under the selected frame.
   */
  private final class SelectedEventAction extends NavigationAction {
    @Nullable2
    @Override
    protected NavigationTarget getTarget(@NotNull ComponentContext context) {
      return selectedEvent();
    }
  }
}
