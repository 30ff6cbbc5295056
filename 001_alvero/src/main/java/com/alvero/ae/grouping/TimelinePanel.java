/*
 * The constructor makes one `TableSet` and one `RangeSelector` (wrapping the given filter) and
 * hands them to the events tree, the timeline, the call tree and each grouped table, so all of
 * these see the same included tables and range. Listeners link them: choosing a table in the tree
 * opens its grouped table, a change to the table set repaints the timeline, and an applied range
 * rebuilds the grouped tables. `navigate`, `showInTimeline` and `showInCallTree` switch the
 * right-hand views from outside. Grouped tables are kept one per table id in an inner tab panel.
 */
package com.alvero.ae.grouping;

import collections.primitive.IndexedSet;
import collections.primitive.IntKeyMap;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.method.AppModel;
import com.alvero.method.EventFilter;
import com.alvero.method.EventTable;
import com.alvero.method.NavigationTarget;
import com.alvero.method.ProfilingSession;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.layout.ScrollContainer;
import com.alvero.ui.timeline.TimelineMode;
import com.alvero.util.ResultHolder;

import io.reactivex.rxjava3.core.Observable;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * The events tab of a session: the event tables tree on the left, and on the right the timeline
 * of the included tables, the grouped table of the table selected in the tree, or the call tree of
 * the included tables' events. The tab's filter narrows every view, and so does a time range
 * picked in the timeline.
 */
public final class TimelinePanel extends JPanel {
  /**
   * These indices follow the order of the `addTab` calls in the constructor; changing that order
   * would break them.
   */
  private static final int TIMELINE_VIEW = 0;
  private static final int TABLE_VIEW = 1;
  private static final int CALL_TREE_VIEW = 2;

  @NotNull private final AppResources resources;
  @NotNull private final AppModel model;
  @NotNull private final ResultHolder<IntKeyMap<ColumnState>> settings;
  @NotNull private final Observable<ProfilingSession> sessions;
  @NotNull final TableSet tableFilter;
  @NotNull final RangeSelector rangeSelector;
  @NotNull private final EventsPanel eventsPanel;
  @NotNull private final EventTimeline timeline;
  @NotNull private final TabPanel<GroupedTreePanel> tables = new TabPanel<>();
  @NotNull private final ProbesCallTreePanel callTree;
  @NotNull private final JTabbedPane views = new JTabbedPane();

  /**
   * The settings hold the column states of the tables' grouped tables; tabs given the same holder
   * share them.
   */
  public TimelinePanel(@NotNull AppResources resources, @NotNull AppModel model, @Nullable EventFilter filter,
                       @NotNull ResultHolder<IntKeyMap<ColumnState>> settings, @NotNull TimelineMode mode,
                       @NotNull Observable<ProfilingSession> sessions) {
    super(new BorderLayout());
    this.resources = resources;
    this.model = model;
    this.settings = settings;
    this.sessions = sessions;
    // An empty holder gets an empty map, so `createTable` never passes null; a holder that is
    // already filled keeps its states.
    if (settings.get() == null) {
      settings.set(new IntKeyMap<>());
    }
    tableFilter = new TableSet(model);
    rangeSelector = new RangeSelector(filter);
    eventsPanel = new EventsPanel(resources, rangeSelector, tableFilter, sessions);
    timeline = new EventTimeline(model, tableFilter, rangeSelector);

    ScrollContainer timelineScroll = new ScrollContainer(timeline);
    timelineScroll.trackViewportWidth = true;
    views.addTab("Timeline", timelineScroll);
    views.addTab("Table", tables);
    callTree = new ProbesCallTreePanel(resources, this, model, rangeSelector, tableFilter, sessions);
    views.addTab("Call Tree", callTree);
    // The first `addTab` already selects index 0, so selecting the timeline below fires no change
    // event; the explicit `viewChanged()` call after it sets up the tree in that case.
    views.addChangeListener(e -> viewChanged());

    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, eventsPanel, views);
    split.setDividerLocation(300);
    add(split, BorderLayout.CENTER);

    // A null selection is ignored, so the table already shown stays.
    eventsPanel.addSelectionListener(table -> {
      if (table != null) {
        showTable(table);
      }
    });
    tableFilter.addListener(() -> {
      timeline.revalidate();
      timeline.repaint();
    });
    // Runs only when `applySelection` actually changes the range.
    rangeSelector.addListener(this::rangeChanged);
    views.setSelectedIndex(mode == TimelineMode.ALL ? TABLE_VIEW : TIMELINE_VIEW);
    viewChanged();
    ContextRegistry.addBinding(this, new SettingEntry(SettingKeys.PROBES, "Events tab"));
  }

  @NotNull
  public ResultHolder<IntKeyMap<ColumnState>> getSettings() {
    return settings;
  }

  /**
   * Shows the event in the table view, or in the timeline, whose lanes then include its table.
   */
  public void navigate(@NotNull NavigationTarget target, boolean inTable) {
    // A target with a table is looked up by id in the current session and its row is used as an
    // index. Otherwise the first table holding a row whose row number equals `target.row` is used,
    // and the row becomes that index: for example, row number 42 found at index 5 gives row 5.
    EventTable table = null;
    int row = target.row;
    if (target.table != null) {
      table = model.getSession().getEventStore().getTable(target.table.id);
    } else {
      for (EventTable candidate : model.getSession().getEventStore().getTables()) {
        for (int i = 0; i < candidate.getRowCount() && table == null; i++) {
          if (candidate.getRowNumber(i) == target.row) {
            table = candidate;
            row = i;
          }
        }
      }
    }
    // When no table matches, the views are left unchanged.
    if (table == null) {
      return;
    }
    if (inTable) {
      eventsPanel.selectNode(table);
      GroupedTreePanel panel = showTable(table);
      views.setSelectedIndex(TABLE_VIEW);
      IndexedSet<EventTable> path = new IndexedSet<>();
      path.put(table, row);
      panel.selectState(path, true);
    } else {
      // The event's table is included first so the timeline has a lane for it; listeners are told
      // only when the set really changed.
      if (!tableFilter.isIncluded(table)) {
        tableFilter.setIncluded(table, true);
        tableFilter.fireChanged();
      }
      views.setSelectedIndex(TIMELINE_VIEW);
      timeline.mark(table, row);
    }
  }

  public void showInTimeline(@NotNull NavigationTarget target) {
    navigate(target, false);
  }

  public void showInCallTree(@NotNull EventTable table, int row) {
    views.setSelectedIndex(CALL_TREE_VIEW);
    callTree.openInCallTree(table, row);
  }

  /**
   * Reuses the tab whose focused state has the table's id; otherwise it creates a tab, appends it
   * and selects it.
   */
  @NotNull
  private GroupedTreePanel showTable(@NotNull EventTable table) {
    for (int i = 0; i < tables.getTabCount(); i++) {
      GroupedTreePanel panel = tables.getComponentAt(i);
      if (panel.focusedState.id == table.id) {
        tables.selectComponent(panel);
        return panel;
      }
    }
    GroupedTreePanel panel = createTable(table);
    tables.addTab(panel.getTitle(), panel);
    tables.selectComponent(panel);
    return panel;
  }

  @NotNull
  private GroupedTreePanel createTable(@NotNull EventTable table) {
    // Each grouped table filters by the shared range selector and keeps its column states in the
    // shared settings map.
    return new GroupedTreePanel(resources, this, null, model, table, null, rangeSelector, settings.get(), sessions);
  }

  /**
   * The tree shows the included tables' check boxes and colors with the timeline and the call
   * tree, and a table opens at once with the table view.
   */
  private void viewChanged() {
    // The timeline and call tree views put the tree into configuring mode with call sites shown;
    // the table view does not.
    boolean tableShown = views.getSelectedIndex() == TABLE_VIEW;
    eventsPanel.setConfiguring(!tableShown);
    eventsPanel.setShowCallSites(!tableShown);
    // Opening the table view with no table open opens the first table, in store order, that the
    // range selector accepts; if none is accepted, the view stays empty.
    if (tableShown && tables.getTabCount() == 0) {
      for (EventTable table : model.getSession().getEventStore().getTables()) {
        if (EventFilter.accepts(table, rangeSelector)) {
          eventsPanel.selectNode(table);
          showTable(table);
          break;
        }
      }
    }
  }

  /**
   * Each open grouped table is built again from its focused state, at the same index, so that it
   * reads the new range. Every table set listener then runs, even though the set of tables has not
   * changed.
   */
  private void rangeChanged() {
    for (int i = 0; i < tables.getTabCount(); i++) {
      GroupedTreePanel panel = createTable(tables.getComponentAt(i).focusedState);
      tables.insertTab(panel.getTitle(), panel, i);
    }
    eventsPanel.repaint();
    timeline.repaint();
    tableFilter.fireChanged();
  }
}
