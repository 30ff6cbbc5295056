/*
 * Shows the rows of one event table in a tree table, either one row per event or grouped by chosen
 * key columns with running totals, and nests a tab for each table whose parent foreign key points
 * at this one. The constructor builds or reuses the shared column state, the buttons, popup
 * actions, tree model and child panels, then subscribes to session changes. Each change runs
 * refresh, which rebuilds rows, reloads the tree and retitles the tab holding this panel.
 * Selecting a row pushes it into the child tabs, which then keep only rows referencing it. Static
 * helpers turn stored long values into display text.
 */
package com.alvero.ae.grouping;

import collections.primitive.HashingStrategy;
import collections.primitive.IndexedSet;
import collections.primitive.IntBitSet;
import collections.primitive.IntKeyMap;
import collections.primitive.StrategyHashMap;

import com.alvero.actions.StandardActions;
import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AppModel;
import com.alvero.method.CallGraph;
import com.alvero.method.Column;
import com.alvero.method.ColumnProvider;
import com.alvero.method.DerivedColumn;
import com.alvero.method.EventFilter;
import com.alvero.method.EventTable;
import com.alvero.method.ForeignKeyColumn;
import com.alvero.method.FrameColumn;
import com.alvero.method.FrameTable;
import com.alvero.method.IndexIterator;
import com.alvero.method.MarkerColumn;
import com.alvero.method.MethodInfo;
import com.alvero.method.NavigationTarget;
import com.alvero.method.ProfilingSession;
import com.alvero.method.RowSelection;
import com.alvero.method.SpecialColumn;
import com.alvero.method.SumColumn;
import com.alvero.method.TotalColumn;
import com.alvero.method.bits.Ancestry;
import com.alvero.rx.Disposables;
import com.alvero.rx.Schedulers;
import com.alvero.swing.Ui;
import com.alvero.help.ActionButton;
import com.alvero.help.ActionUtils;
import com.alvero.help.Anchor;
import com.alvero.help.CellRenderer;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.ComponentUtils;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.help.PopupMenus;
import com.alvero.help.SplitPanel;
import com.alvero.help.TabbedPane;
import com.alvero.help.export.ColumnFactory;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.format.CountFormat;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.tree.ColumnList;
import com.alvero.ui.table.Identifiable;
import com.alvero.ui.tree.ScrollableTree;
import com.alvero.help.tree.SelectionHandler;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;
import com.alvero.util.CollectionUtils;
import com.alvero.util.IllegalIndexException;
import com.alvero.util.IntCounter;
import com.alvero.util.ResultHolder;
import com.alvero.util.TextUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * UI for tabular grouping of event table rows, with nested tabs for child tables.
 */
public final class GroupedTreePanel extends JPanel {
    /**
     * Marker for "no value". getValue returns it for filtered cells, accumulate counts it as zero,
     * and getEntryName and formatEntry show it as "<Not closed>".
     */
    static final long NO_ID = -1L;

    @NotNull private final AppResources resources;
    @NotNull private final AppModel session;
    /**
     * Not final because rebuildRows replaces it with the table of the same id from the current
     * event store on each rebuild.
     */
    @NotNull EventTable focusedState;
    /**
     * The parent panel's table for a nested panel, null at the top level; when set, rebuildRows
     * requires this table's parent key to target it.
     */
    @Nullable private final EventTable baseState;
    @NotNull private final TreeTable<Row> treeTable;
    @NotNull private final CellValueProvider cellValues;
    /**
     * Root rows of the tree: GroupRow entries in grouping mode and LeafRow entries otherwise,
     * refilled by rebuildRows.
     */
    @NotNull private final ArrayList<Row> rows = new ArrayList<>(1);
    /**
     * Number of rows accepted in the last rebuild, not the number of groups; getTitle shows it
     * before the slash for tables that have a parent.
     */
    private int eventCount;
    /**
     * Shared with every panel for the same table id through the columnStates map, so column
     * choices carry over between panels.
     */
    @NotNull private final ColumnState columnState;
    /**
     * Non-null only for nested panels, which show nothing until the parent hands them a selected
     * row.
     */
    @Nullable private final GroupedTreePanel parentPanel;
    @Nullable private final EventFilter filter;
    @Nullable private final TabbedPane tabs;
    @Nullable private Row selectedRow; // for detail state only
    /**
     * Count of leading slots in each group key array that hold group-key values; the hashing
     * strategy and accumulate both read only or skip exactly these slots.
     */
    private int keyLength;
    /**
     * Columns taking part in the current grouping, each mapped to its slot in a GroupRow key
     * array; cleared and refilled on each grouped rebuild.
     */
    @NotNull private final IndexedSet<Column> columns;
    /**
     * Position of each table column in the tree model, filled by addColumn while RowTreeModel is
     * built and used to toggle column visibility.
     */
    @NotNull private final HashMap<Column, Integer> columnIndexes;

    @NotNull private final TimelinePanel navigator;
    @NotNull private final Observable<ProfilingSession> changes;
    @NotNull private Disposable subscription;
    @NotNull private final ActionButton collapseAllButton;
    @NotNull private final ActionButton expandAllButton;

    public GroupedTreePanel(@NotNull final AppResources resources, @NotNull final TimelinePanel navigator,
                            final @Nullable GroupedTreePanel parentPanel,
                            @NotNull final AppModel session,
                            @NotNull final EventTable focusedState,
                            @Nullable final EventTable baseState,
                            @Nullable final EventFilter filter,

                            @NotNull final IntKeyMap<ColumnState> columnStates,
                            @NotNull final Observable<ProfilingSession> sessions) {
        super(new GridBagLayout());

        Ui.install(this);

        this.resources = resources;

        this.navigator = navigator;
        this.parentPanel = parentPanel;
        this.filter = filter;
        this.session = session;
        this.baseState = baseState;

        columnIndexes = new HashMap<Column, Integer>();
        columns = new IndexedSet<Column>();

        this.focusedState = focusedState;

        {
            // The first panel for a table builds default column state and stores it under the
            // table id, so later panels for that table reuse the same object.
            final ColumnState cs = columnStates.get(this.focusedState.id);
            if (cs == null) {
                columnState = new ColumnState();
                columnStates.put(this.focusedState.id, columnState);
                final ColumnProvider cp = this.focusedState.owner.getColumnProvider(filter);
                for (Column c : this.focusedState.getColumns()) {
                    // The duration column is the only table column left hidden by default;
                    // derived, sum, stack, special and marker columns start visible.
                    if (c != this.focusedState.durationColumn) {
                        columnState.addVisible(c.key);
                    }
                    for (DerivedColumn dc : cp.getDerivedColumns(c)) {
                        columnState.addVisible(dc.key);
                    }
                }
                for (Column c : cp.getSumColumns(this.focusedState)) {
                    columnState.addVisible(c.key);
                }
                if (this.focusedState.stackColumn != null) {
                    columnState.addVisible(this.focusedState.stackColumn.key);
                }
                final SpecialColumn sc = cp.getSpecialColumn(this.focusedState);
                if (sc != null) {
                    columnState.addVisible(sc.key);
                }
                final MarkerColumn markerColumn = cp.getMarkerColumn(this.focusedState);
                if (markerColumn != null) {
                    columnState.addVisible(markerColumn.key);
                }
            } else {
                columnState = cs;
            }
        }

        add(
                new ActionButton("Configure columns and grouping...", e -> {
                    // On cancel nothing changes; on confirm visibility is updated and rows are
                    // rebuilt, since the grouping keys may have changed too.
                    final ColumnProvider cp = this.focusedState.owner.getColumnProvider(filter);
                    final ColumnConfigDialog d = new ColumnConfigDialog(this.focusedState, cp, columnState);
                    if (!d.showDialog("Configure Columns and Grouping").isConfirmed()) {
                        return;
                    }
                    d.applyTo(columnState);
                    updateColumnVisibility();
                    refresh();
                }),
                new GridConstraints(0, 0, 1, 1, 0, 0, Anchor.WEST, FillMode.NONE, new Insets(5, 5, 5, 10)));

        expandAllButton = new ActionButton("Expand all", new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                treeTable.expandAll();
            }
        });
        add(expandAllButton,
                new GridConstraints(1, 0, 1, 1, 0, 0, Anchor.WEST, FillMode.NONE, new Insets(5, 5, 5, 10)));

        collapseAllButton = new ActionButton("Collapse all", new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                treeTable.collapseAll();
            }
        });
        add(
                collapseAllButton,
                new GridConstraints(2, 0, 1, 1, 0, 0, Anchor.WEST, FillMode.NONE, new Insets(5, 5, 5, 10)));

        add(
                new JLabel(),
                new GridConstraints(3, 0, 1, 1, 1, 0, Anchor.WEST, FillMode.NONE));

        // Child tables are those whose parent foreign key targets this table's id; each gets its
        // own nested panel below the tree.
        final ArrayList<EventTable> children = new ArrayList<EventTable>();
        for (EventTable s : this.focusedState.owner.getTables()) {
            if (s == this.focusedState) {
                continue;
            }
            final ForeignKeyColumn c = s.findParentKey();
            if (c != null && c.getTargetTableId() == this.focusedState.id) {
                children.add(s);
            }
        }

        // need to define here as it's used by treetable
        cellValues = new CellValueProvider(this.focusedState);

        // Building RowTreeModel reads cellValues and fills columnIndexes, so both must exist
        // before updateColumnVisibility runs further down.
        treeTable = new TreeTableBuilder<Row>()
                .model(new RowTreeModel())
                .emptyText("No events to show")
                .columnFactory(new ColumnFactory(focusedState.getName()))
                .build();
        treeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        final ActionGroup group = new ActionGroup();
        group.addSection("View in");
        group.add(new ViewInTimelineAction());
        group.add(new ViewInCallTreeAction());
        group.add(new SelectRowAction());
        group.addSeparator();
        group.add(cellValues.createLoader(treeTable, session));
        group.addSeparator();
        group.add(new ExportAction(true));
        group.add(new ExportAction(false));
        group.addSeparator();
        group.add(StandardActions.createFileActions(resources));
        PopupMenus.install(treeTable, group);

        // Runs after the model is built because it walks columnIndexes, which stays empty until
        // the model's columns are added.
        updateColumnVisibility();

        final JComponent tableContainer;
        // A split layout with a tab strip appears only when there are child tables; otherwise the
        // tree fills the area alone.
        if (!children.isEmpty()) {
            final SplitPanel cp = new SplitPanel(SplitPanel.Layout.TOP_AND_BOTTOM);
            cp.setTopComponent(new ScrollableTree(treeTable));

            tabs = new TabbedPane() {
                @Override public boolean isTabClosable(final int index) {
                    return false;
                }
            };
            // Sorting by the shared event order keeps the tab order the same between panels.
            children.sort(EventsPanel.EVENT_ORDER);
            for (EventTable s : children) {
                // Each child gets this panel as parent and this table as baseState, and shares the
                // column states and change stream, so nesting continues for grandchildren.
                final GroupedTreePanel p = new GroupedTreePanel(resources, this.navigator, this, session, s,
                        this.focusedState, this.filter, columnStates, sessions);
                // The child has not rebuilt yet, so its count reads 0 here until its first refresh
                // retitles the tab.
                tabs.addTab(p.getTitle(), null, p);
            }
            cp.setBottomComponent(tabs);

            tableContainer = cp;
        } else {
            tabs = null;
            tableContainer = new ScrollableTree(treeTable);
        }
        add(tableContainer, new GridConstraints(0, 1, 4, 1, 1, 1, Anchor.CENTER, FillMode.BOTH));

        // Rows are keyed by their own keys; each selection change hands the newly selected row to
        // the child tabs.
        new SelectionHandler<Row>(treeTable) {
            @NotNull @Override protected Object getKey(@NotNull final Row value) {
                return value.getKey();
            }

            @Override protected void selectionChanged(@Nullable final Row key) {
                propagateSelection();
            }
        };

        // Every qualifying session change rebuilds the rows on the UI thread. The subscription is
        // released in removeNotify and made again in addNotify.
        changes = sessions
                .filter(new ChangeFilter())
                .observeOn(Schedulers.edt());
        // The constructor never calls refresh, so rows stay empty until the first qualifying
        // change is delivered on the UI thread.
        subscription = changes.subscribe(pss -> refresh());
    }

    /**
     * Subscribes again only when the old subscription was disposed, so the first attach does not
     * add a second one.
     */
    @Override public void addNotify() {
        super.addNotify();
        if (subscription.isDisposed()) {
            subscription = changes.subscribe(pss -> refresh());
        }
    }

    /**
     * Disposing before detaching stops later session changes from rebuilding a panel that is no
     * longer shown.
     */
    @Override public void removeNotify() {
        Disposables.dispose(subscription);
        super.removeNotify();
    }

    /**
     * Builds "name (total)" for top-level tables and "name (count/total)" for tables with a
     * parent; for example, a child with 3 accepted rows out of 120 gives "name (3/120)". The total
     * uses the filter's count when a filter is set.
     */
    @NotNull
    public String getTitle() {
        if (eventCount < 0) {
            Assertions.fail();
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(focusedState.getName()).append(" (");
        if (focusedState.getParentTable() != null) {
            sb.append(CountFormat.format(eventCount)).append('/');
        }
        final int totalCount;
        if (filter == null) {
            totalCount = focusedState.getRowCount();
        } else {
            totalCount = filter.countRows(focusedState);
        }
        sb.append(CountFormat.format(totalCount)).append(")");
        return sb.toString();
    }

    /**
     * A column shows only when its key is visible in the column state, and derived columns
     * additionally need grouping mode; a derived column marked visible stays hidden while grouping
     * is off.
     */
    private void updateColumnVisibility() {
        for (Map.Entry<Column, Integer> entry : columnIndexes.entrySet()) {
            final Column c = entry.getKey();
            final int i = entry.getValue();
            treeTable.setColumnVisible(i, columnState.isVisible(c.key)
                    && (columnState.isGrouping() || !(c instanceof DerivedColumn)));
        }
    }

    /**
     * Passes the selected row, possibly null, to each child tab; each child refreshes, and a null
     * row leaves it empty.
     */
    private void propagateSelection() {
        if (tabs == null) {
            return;
        }
        final Row row = treeTable.getSelectedItem();
        final int count = tabs.getTabCount();
        for (int i = 0; i < count; i++) {
            ((GroupedTreePanel) tabs.getComponentAt(i)).setSelectedRow(row);
        }
    }

    /**
     * Only nested panels may receive a row; the refresh reruns the child-row filter in rebuildRows
     * against the new row.
     */
    private void setSelectedRow(@Nullable final Row row) {
        if (parentPanel == null) {
            Assertions.fail();
        }
        selectedRow = row;
        refresh();
    }

    /**
     * Rows are rebuilt before the title is computed, because the title reads eventCount from that
     * rebuild.
     */
    private void refresh() {
        rebuildRows();
        treeTable.reload();
        if (eventCount < 0) {
            Assertions.fail();
        }
        // Only a tab whose component is this panel itself is renamed, in the nearest TabbedPane
        // and the nearest TabPanel ancestor.
        final TabbedPane parentTabs = ComponentUtils.findAncestor(TabbedPane.class, this);
        if (parentTabs != null) {
            for (int i = 0; i < parentTabs.getTabCount(); i++) {
                if (parentTabs.getComponentAt(i) == this) {
                    parentTabs.setTitleAt(i, getTitle());
                    break;
                }
            }
        }
        final TabPanel page = ComponentUtils.findAncestor(TabPanel.class, this);
        if (page != null) {
            for (int i = 0; i < page.getTabCount(); i++) {
                if (page.getComponentAt(i) == this) {
                    page.setTitleAt(i, getTitle());
                    break;
                }
            }
        }
    }

    /**
     * One group of events. The keys array holds group-key values in its first keyLength slots and
     * running totals in the rest, while rowSet holds the member row indexes.
     */
    private static final class GroupRow extends Row implements ObjectColumn.ObjectGroup {
        @NotNull private final long[] keys;
        @NotNull private final IntBitSet rowSet;

        public GroupRow(@NotNull final long[] keys) {
            super();
            this.keys = keys;
            this.rowSet = new IntBitSet();
        }

        @NotNull @Override public IntBitSet ids() {
            return rowSet;
        }

        /**
         * Used by child panels: a child row is kept when the row it references is one of this
         * group's members.
         */
        @Override public boolean matches(final int index) {
            return rowSet.contains(index);
        }

        @Override public long getValue(@NotNull final Column column,
                                       @NotNull final GroupedTreePanel panel) {
            // MISSING_VALUE marks a column that is not part of this grouping. formatValue and
            // getEntryName render it as an empty cell.
            if (!panel.columns.containsKey(column)) {
                return ObjectColumn.MISSING_VALUE;
            }
            // Reads the slot assigned to the column in the panel's current grouping.
            return keys[panel.columns.get(column)];
        }

        @NotNull @Override public Object getKey() {
            return CollectionUtils.toKey(keys);
        }

        /*
         * indexes are individual rows (LeafRow)
         */
        public void accumulate(final int index, @NotNull final GroupedTreePanel panel) {
            // Each row index may join a group only once; a repeat fails the assertion.
            if (rowSet.contains(index)) {
                Assertions.fail();
            }
            rowSet.add(index);
            panel.columns.forEachIndexed((column, columnIndex) -> {
                // Key slots hold the values that identify the group, and the lookup depends on
                // them, so they are never touched.
                if (columnIndex < panel.keyLength) {
                    return true; // keep key
                }
                // The slot starts at 0 from the freshly allocated array and is combined with this
                // row's value using the column's aggregation.
                if (column.isSumColumn()) {
                    keys[columnIndex] = SumColumn.combine(((SumColumn) column).aggregation, keys[columnIndex],
                            column.getLong(index));
                } else if (column.isAggregated() || column instanceof DerivedColumn) {
                    final long value = panel.getValue(index, column);
                    keys[columnIndex] += value == NO_ID ? 0 : value;
                } else if (rowSet.size() == 1) {
                    keys[columnIndex] = column.getLong(index);
                } else if (keys[columnIndex] != column.getLong(index)) {
                    // Ids such as a stack are shown only when all the group's rows share them.
                    keys[columnIndex] = 0;
                }
                return true;
            });
        }
    }

    /**
     * A single event row; its key and identity are the row index itself.
     */
    private static final class LeafRow extends Row implements ObjectColumn.IdentifiedObject, Identifiable {
        private final int index;

        public LeafRow(final int index) {
            // A negative index fails the assertion.
            if (index < 0) {
                Assertions.fail();
            }
            this.index = index;
        }

        @Override public boolean matches(final int value) {
            return value == index;
        }

        @Override public long getValue(@NotNull final Column column,
                                       @NotNull final GroupedTreePanel panel) {
            return panel.getValue(index, column);
        }

        @NotNull @Override public Object getKey() {
            return index;
        }

        @Override public int identity() {
            return index;
        }
    }

    private long getValue(final int index, @NotNull final Column column) {
        return getValue(index, column, focusedState);
    }

    /**
     * Cells the table treats as filtered give NO_ID; foreign keys yield their key value rather
     * than the raw long; any other column yields its raw long.
     */
    public static long getValue(final int index, @NotNull final Column column, @NotNull final EventTable st) {
        if (isFiltered(index, column, st)) {
            return NO_ID;
        }
        if (column instanceof ForeignKeyColumn) {
            final ForeignKeyColumn fc = (ForeignKeyColumn) column;
            return fc.getKeyValue(index);
        }
        return column.getLong(index);
    }

    private static abstract class Row implements ObjectColumn.ObjectRef {
        public static final Row[] EMPTY_ROWS = new Row[0];

        public abstract boolean matches(int value);

        public abstract long getValue(@NotNull Column column, @NotNull GroupedTreePanel panel);

        /**
         * Formats against the panel's current table, which rebuildRows may have replaced since the
         * row was made.
         */
        @NotNull public final String formatValue(
                @NotNull final Column c, @NotNull final GroupedTreePanel panel, @NotNull final AppModel appModel) {
            final long value = getValue(c, panel);
            return GroupedTreePanel.formatValue(value, c, panel.focusedState, appModel);
        }

        @NotNull public abstract Object getKey();
    }

    private void rebuildRows() {
        // Fetches the table again by id from the current session, so rows are built from the
        // latest data after a change.
        focusedState = session.getSession().getEventStore().getTable(focusedState.id);

        collapseAllButton.setVisible(columnState.isGrouping());
        expandAllButton.setVisible(columnState.isGrouping());

        // Rows and count are cleared before the early return, so a child with no selected row
        // shows an empty tree and a count of 0.
        rows.clear();
        eventCount = 0;

        // if need to select row first
        if (parentPanel != null && selectedRow == null) {
            return;
        }

        // For nested panels, keeps rows whose parent key references a row the selected row
        // matches; top-level panels accept every row. Selecting LeafRow 12 keeps child rows whose
        // referenced index is 12.
        final class MyFilter {
            @Nullable private ForeignKeyColumn fk;

            public MyFilter() {
                if (baseState != null) {
                    fk = focusedState.findParentKey();
                    // Precondition: this table's parent key must point at the parent panel's
                    // table.
                    if (fk.getTargetTableId() != baseState.id) {
                        Assertions.fail();
                    }
                }
            }

            public boolean accept(final int index) {
                if (fk == null) {
                    return true;
                }
                return selectedRow != null && selectedRow.matches(fk.getReferencedIndex(index));
            }
        }

        final MyFilter f = new MyFilter();

        if (columnState.isGrouping()) {
            columns.clear();

            // Skips null columns, duplicates and hidden columns; every other column takes the next
            // free slot, so slots run densely from 0.
            final class Adder {
                public void add(@Nullable final Column column) {
                    if (column == null) {
                        return;
                    }
                    if (columns.containsKey(column)) {
                        return;
                    }
                    if (!columnState.isVisible(column.key)) {
                        return;
                    }
                    columns.put(column, columns.size());
                }
            }

            final Adder a = new Adder();

            // Group keys are added first so they fill the leading slots; grouping by two visible
            // columns gives keyLength 2, and totals start at slot 2.
            for (String name : columnState.getGroupKeys()) {
                a.add(focusedState.findColumn(name));
            }

            keyLength = columns.size();

            final ColumnProvider cp = focusedState.owner.getColumnProvider(filter);
            for (SumColumn c : cp.getSumColumns(focusedState)) {
                a.add(c);
            }

            for (Column c : focusedState.getColumns()) {
                if (c.isAggregated()) {
                    a.add(c);
                }
                for (DerivedColumn dc : cp.getDerivedColumns(c)) {
                    a.add(dc);
                }
            }
            // Stack and special columns go last; accumulate keeps their ids only while all members
            // agree.
            a.add(focusedState.stackColumn);
            a.add(cp.getSpecialColumn(focusedState));

            // Groups are looked up by their first keyLength slots only. Those slots hold the
            // group-key values, and accumulate never changes them, so the stored key array can
            // keep collecting totals without breaking the lookup. Hashing reads the same slots.
            final StrategyHashMap<long[], Row> groups =
                    new StrategyHashMap<long[], Row>(new HashingStrategy<long[]>() {
                        // Uses the usual 31-multiplier combination over the key slots only,
                        // matching isEqual so equal keys always hash alike.
                        @Override public int hashCodeOf(@NotNull final long[] object) {
                            int hash = 1;
                            for (int i = 0; i < keyLength; i++) {
                                hash = 31 * hash + Long.hashCode(object[i]);
                            }
                            return hash;
                        }

                        @Override public boolean isEqual(@NotNull final long[] o1, @NotNull final long[] o2) {
                            for (int i = 0; i < keyLength; i++) {
                                if (o1[i] != o2[i]) {
                                    return false;
                                }
                            }
                            return true;
                        }
                    });
            // Rows must pass both the event filter given to rows and the child-row filter.
            for (IndexIterator it = focusedState.rows(filter); it.hasNext();) {
                final int index = it.nextIndex();
                if (!f.accept(index)) {
                    continue;
                }

                // A fresh array sized for all slots: key slots are filled here and the rest stay
                // 0, ready for accumulate. A group key whose column is missing or hidden adds no
                // slot.
                final long[] key = new long[columns.size()];
                for (String name : columnState.getGroupKeys()) {
                    final Column c = focusedState.findColumn(name);
                    if (c != null && columns.containsKey(c)) {
                        key[columns.get(c)] = getValue(index, c);
                    }
                }

                // When no group matches, this same array becomes the new group's key and
                // accumulator; rows keep groups in order of first appearance.
                GroupRow x = (GroupRow) groups.find(key);
                if (x == null) {
                    x = new GroupRow(key);
                    groups.insert(key, x);
                    rows.add(x);
                }
                x.accumulate(index, this);

                eventCount++;
            }
        } else {
            // Without grouping, each accepted row becomes its own LeafRow at the root.
            for (IndexIterator it = focusedState.rows(filter); it.hasNext();) {
                final int index = it.nextIndex();
                if (!f.accept(index)) {
                    continue;
                }
                rows.add(new LeafRow(index));

                eventCount++;
            }
        }
    }

    /**
     * Root nodes come from rows; children of a group are made as new LeafRow objects each time
     * they are requested.
     */
    public final class RowTreeModel extends TreeModelBase<Row> {
        public RowTreeModel() {
            super(Row.EMPTY_ROWS);

            // The first column shows a group's row count or a leaf's row number, and sorts by the
            // same value through getCount.
            addColumn(new ColumnBuilder<Row>("Row", Comparator.comparingInt(this::getCount),
                    new CellRenderer<Row>() {
                @Override protected void render(@NotNull final ChangeEvent<? extends Row> details) {
                    final Row row = details.value;
                    if (row instanceof GroupRow) {
                        final int count = getCount(row);
                        appendText(CountFormat.format(count));
                        appendText(count == 1 ? " row" : " rows");
                    } else {
                        appendText("#");
                        appendText(Integer.toString(focusedState.getRowNumber(((LeafRow) row).index)));
                    }
                }
            }));
            final ColumnList<Row> cs = getColumns();

            final ColumnProvider cp = focusedState.owner.getColumnProvider(filter);
            // Table columns go in table order, each followed by its derived columns; the class
            // details column goes right after the column headed "Class".
            for (Column c : focusedState.getColumns()) {
                addDefaultColumn(cs, c);
                if (focusedState.classDetailsColumn != null && c.getHeader().equals("Class")) {
                    addDefaultColumn(cs, focusedState.classDetailsColumn);
                }
                for (DerivedColumn dc : cp.getDerivedColumns(c)) {
                    addDefaultColumn(cs, dc);
                }
            }
            // Optional columns are added only when not already present in columnIndexes, so one
            // already among the table's columns is not added twice.
            addOptionalColumn(cs, focusedState.stackColumn);
            addOptionalColumn(cs, cp.getSpecialColumn(focusedState));
            addOptionalColumn(cs, cp.getMarkerColumn(focusedState));
            addOptionalColumn(cs, focusedState.closeThreadColumn);
            addOptionalColumn(cs, focusedState.closeFrameColumn);
            addOptionalColumn(cs, focusedState.startTimeColumn);
            addOptionalColumn(cs, focusedState.durationColumn);
            addOptionalColumn(cs, focusedState.endTimeColumn);

            for (SumColumn c : cp.getSumColumns(focusedState)) {
                addDefaultColumn(cs, c);
            }
        }

        /**
         * Groups count their members; leaves use their row number, which is also what the "Row"
         * column sorts by.
         */
        private int getCount(@NotNull final Row row) {
            final int count;
            if (row instanceof GroupRow) {
                count = ((GroupRow) row).rowSet.size();
            } else if (row instanceof LeafRow) {
                count = focusedState.getRowNumber(((LeafRow) row).index);
            } else {
                throw new IllegalArgumentException("Unknown row: " + row);
            }
            return count;
        }

        @NotNull @Override public Object getKey(@NotNull final Row row) {
            return row.getKey();
        }

        @NotNull @Override protected Row[] getRootNodes() {
            return rows.toArray(Row.EMPTY_ROWS);
        }

        /**
         * A GroupRow gets one LeafRow per member, in the order rowSet.toArray returns; any other
         * key has no children.
         */
        @NotNull @Override protected Row[] getChildNodes(@NotNull final Object key) {
            if (key instanceof GroupRow) {
                final GroupRow group = (GroupRow) key;
                final int ids[] = group.rowSet.toArray();
                final LeafRow[] rows = new LeafRow[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    rows[i] = new LeafRow(ids[i]);
                }
                return rows;
            }
            return Row.EMPTY_ROWS;
        }

        @NotNull public AppModel getSnapshot() {
            return session;
        }

        @NotNull public EventTable getFocusedState() {
            return focusedState;
        }
    }

    /**
     * Duration and total cells of rows the table reports as open count as filtered, so getValue
     * gives NO_ID for them.
     */
    public static boolean isFiltered(final int index, @NotNull final Column column, @NotNull final EventTable st) {
        if (column == st.durationColumn || column instanceof TotalColumn) {
            return st.isOpen(index);
        }
        return false;
    }

    @NotNull
    public static String formatValue(final long value,
                                     @NotNull final Column column,
                                     @NotNull final EventTable table,
                                     @NotNull final AppModel appModel) {
        // Checks run in the order shown and the first matching column kind decides the text.
        final CallGraph callGraph = appModel.getSession().getCallGraph();
        // Values arrive as long but are used as int indexes. MISSING_VALUE (not in grouping) gives
        // an empty cell.
        if (table.closeFrameColumn != null && column.columnId == table.closeFrameColumn.columnId) {
            final int index = (int) value;
            // The check runs after the cast to int, so MISSING_VALUE is compared as an int.
            if (index == ObjectColumn.MISSING_VALUE) {
                return "";
            }
            return formatEntry(appModel, index, true, false);
        } else if (table.closeThreadColumn != null && column.columnId == table.closeThreadColumn.columnId) {
            // getEntryName handles NO_ID, MISSING_VALUE and 0 before looking up a finalizer.
            return getEntryName(appModel, (int) value);
        } else if (column.isThreadColumn()) {
            final int threadIndex = (int) value;
            // Thread index 0 or below, including NO_ID cast to -1, gives an empty cell.
            return threadIndex > 0 ? TextUtils.forDisplay(callGraph.getThreads().get(threadIndex).getName()) : "";
        } else if (column instanceof FrameColumn) {
            final int findex = (int) value;
            // Frame index 0 or below is blank; a string the call graph cannot find shows its
            // number, as in "<unknown 42>".
            if (findex <= 0) {
                return "";
            }
            final String systemName = callGraph.getString(findex);
            if (systemName == null) {
                return "<unknown " + findex + ">";
            }
            return callGraph.getNameResolver().resolve(systemName);
        } else if (column == table.stackColumn) {
            return value == ObjectColumn.MISSING_VALUE ? "" : formatEntry(appModel, (int) value, true, false);
        } else if (column.isText()) {
            return value == ObjectColumn.MISSING_VALUE ? "" : appModel.getSession().getStrings().getString((int) value);
        } else {
            // Close-frame, close-thread, thread, frame, stack and text columns can be formatted
            // here. Any other column throws.
            throw new IllegalIndexException(column);
        }
    }

    @NotNull
    public static String getEntryName(@NotNull AppModel appModel, final int index) {
        String r;
        if (index == NO_ID) {
            r = "<Not closed>";
        } else if (index == ObjectColumn.MISSING_VALUE) {
            r = "";
        } else if (index == 0) {
            r = "";
        } else {
            r = appModel.getSession().getFinalizers().get(index).getName();
        }
        return r;
    }

    @NotNull
    public static String formatEntry(@NotNull final AppModel session,
                                     final int entryIndex,
                                     final boolean skipHelpers,
                                     final boolean detailedClass) {
        final String formatted;
        if (entryIndex == 0) {
            formatted = "-";
        } else if (entryIndex == NO_ID) {
            formatted = "<Not closed>";
        } else {
            formatted = formatFrame(session.getSession(), entryIndex, skipHelpers, detailedClass);
        }
        return formatted;
    }

    @NotNull
    private static String formatFrame(@NotNull final ProfilingSession session,
                                      final int index, final boolean skipHelpers, final boolean detailedClass) {
        String r;
        final CallGraph callGraph = session.getCallGraph();
        int frameIndex = session.getCallFrame(index);
        // Moves up from filtered methods to the first ancestor that is not filtered. It stops at
        // the root when the parent is 0.
        if (skipHelpers) {
            final FrameTable frames = session.getFrameTable();
            while (callGraph.isFiltered(frameIndex)) {
                final int parent = frames.parentOf(frameIndex);
                // When a filtered frame has no parent above 0, the loop stops and that filtered
                // frame is shown.
                if (parent <= 0) {
                    break;
                }
                frameIndex = parent;
            }
        }

        final MethodInfo mi = session.getFrameMethod(frameIndex);
        if (mi.special) {
            r = mi.getName();
        } else if (detailedClass) {
            r = mi.getDeclaringClass().getClassName() + "." + mi.getName() + mi.getSignature().getDisplayText();
        } else {
            r = mi.getDeclaringClass().getShortName() + "." + mi.getName();
        }
        return r;
    }

    private void addColumn(@NotNull final ColumnList<Row> columns,
                           @NotNull final ColumnBuilder<Row> builder,
                           @NotNull final Column column) {
        // The index is taken before the add, so it equals the position the new column takes.
        columnIndexes.put(column, columns.getColumnCount());
        columns.add(builder);
    }

    private void addDefaultColumn(@NotNull final ColumnList<Row> columns, @NotNull final Column column) {
        final ColumnBuilder<Row> builder = new ColumnBuilder<Row>(
                column.getHeader(),
                cellValues.comparatorFor(column),
                cellValues.createProvider(session, column),
                column.getDescription());
        addColumn(columns, builder, column);
    }

    private void addOptionalColumn(@NotNull final ColumnList<Row> columnList, @Nullable final Column column) {
        if (column != null && !columnIndexes.containsKey(column)) {
            addDefaultColumn(columnList, column);
        }
    }

    void selectState(@NotNull final IndexedSet<EventTable> v, final boolean scroll) {
        // v maps tables to row indexes. This panel selects the leaf for its table's index, updates
        // the child tabs, then hands off to the first child tab whose table is in v; when there is
        // none, it focuses the tree if scroll is set.
        if (!v.containsKey(focusedState)) {
            return;
        }
        removeRow(v.get(focusedState));

        propagateSelection();

        final ResultHolder<GroupedTreePanel> v2 = new ResultHolder<GroupedTreePanel>();
        if (tabs != null) {
            // Iteration stops at the first child panel found, because returning false ends
            // forEachIndexed.
            v.forEachIndexed((st, i) -> {
                final GroupedTreePanel p = findTab(st);
                if (p != null) {
                    v2.set(p);
                    return false;
                }
                return true;
            });
        }
        GroupedTreePanel tab = v2.get();
        if (tab != null) {
            if (tabs == null) {
                Assertions.fail();
            }
            tabs.setSelectedComponent(tab);
            tab.selectState(v, scroll);
        } else if (scroll) {
            ComponentUtils.requestFocus(treeTable);
        }
    }

    private void removeRow(final int index) {
        // When no rows exist yet, a rebuild runs first so the search has something to scan.
        if (rows.isEmpty()) {
            refresh();
        }

        LeafRow tr = null;
        // Searches root leaves and the children of each group for a LeafRow with this index, then
        // selects it and scrolls to it; when none matches, nothing changes.
        for (Row row : rows) {
            if (row instanceof GroupRow) {
                for (Row leaf : treeTable.getTreeModel().childrenOf(row)) {
                    if (((LeafRow) leaf).index == index) {
                        tr = (LeafRow) leaf;
                        break;
                    }
                }
            } else {
                if (((LeafRow) row).index == index) {
                    tr = (LeafRow) row;
                    break;
                }
            }
        }
        if (tr == null) {
            return;
        }
        treeTable.select(tr);
        ClipboardUtil.scrollToSelection(treeTable);
    }

    void selectTabs(@NotNull final HashSet<EventTable> s) {
        // Recurses into the first child panel whose table is in the set before selecting its tab,
        // so the whole chain of tabs is selected.
        if (!s.contains(focusedState)) {
            return;
        }
        if (tabs == null) {
            return;
        }
        for (EventTable table : s) {
            final GroupedTreePanel p = findTab(table);
            if (p != null) {
                p.selectTabs(s);
                tabs.setSelectedComponent(p);
                break;
            }
        }
    }

    @Nullable private GroupedTreePanel findTab(@NotNull final EventTable st) {
        if (tabs == null) {
            Assertions.fail();
        }
        final int count = tabs.getTabCount();
        for (int i = 0; i < count; i++) {
            final GroupedTreePanel p = (GroupedTreePanel) tabs.getComponentAt(i);
            // Compares ids rather than objects, because each panel's focusedState is replaced by a
            // fresh table on rebuild.
            if (p.focusedState.id == st.id) {
                return p;
            }
        }
        return null;
    }

    private class ExportAction extends SnapshotAction {
        protected ExportAction(final boolean includeCallSites) {
            super(resources, session, navigator, includeCallSites);
        }

        @Nullable @Override protected EventTable getCurrentState() {
            // Returns this table only while a row is selected; otherwise it returns null.
            return treeTable.getSelectedItem() != null ? focusedState : null;
        }

        @NotNull @Override protected EventFilter createFilter(final boolean includeCallSites) {
            return GroupedTreePanel.this.createFilter(includeCallSites);
        }
    }

    @NotNull private EventFilter createFilter(final boolean c) {
        // Precondition: a row must be selected. A group adds all its members, and a leaf adds its
        // own index.
        final RowSelection f = new RowSelection(session, c);
        final Row row = treeTable.getSelectedItem();
        if (row == null) {
            Assertions.fail();
        }
        if (row instanceof GroupRow) {
            ((GroupRow) row).rowSet.forEach(rowIndex -> {
                addRowToSelection(f, rowIndex);
                return true;
            });
        } else {
            addRowToSelection(f, ((LeafRow) row).index);
        }
        return f;
    }

    /**
     * Adds the row, then follows the event store's links for that row, adding each linked row and
     * its own links in turn.
     */
    private void addRowToSelection(@NotNull final RowSelection selection, final int row) {
        selection.addRow(row);
        final IntBitSet dependencies = session.getSession().getEventStore().links.getLinked(row);
        if (dependencies != null) {
            dependencies.forEach(index -> {
                addRowToSelection(selection, index);
                return true;
            });
        }
    }

    private int getSelectedIndex() {
        // Uses the lead item: a group gives its first member index, a leaf its own index.
        // Precondition: the lead item is not null and a group has at least one member.
        final Row row = treeTable.getLeadItem();
        if (row instanceof GroupRow) {
            final Integer index = ((GroupRow) row).rowSet.first();
            if (index == null) {
                Assertions.fail();
            }
            return index;
        }
        return ((LeafRow) row).index;
    }

    private final class ViewInCallTreeAction extends ActionItem {
        public ViewInCallTreeAction() {
            setTitle("View in Call Tree");
        }

        @Override public void perform(@NotNull final ComponentContext context) {
            final Row rowKey = treeTable.getLeadItem();

            int entryIndex;
            // For a group, picks the smallest member index whose frame is above 0, or 0 when none
            // has one; members 3, 8 and 10 with only 8 and 10 having frames give 8.
            if (rowKey instanceof GroupRow) {
                final IntCounter firstCallSite = new IntCounter(Integer.MAX_VALUE);
                ((GroupRow) rowKey).rowSet.forEach(index -> {
                    if (focusedState.frameOf(index) > 0) {
                        firstCallSite.set(Math.min(index, firstCallSite.get()));
                    }
                    return true;
                });
                entryIndex = firstCallSite.get() == Integer.MAX_VALUE ? 0 : firstCallSite.get();
            } else {
                entryIndex = ((LeafRow) rowKey).index;
            }
            navigator.showInCallTree(focusedState, entryIndex);
        }

        @Override public void update(@NotNull final ComponentContext context) {
            // Enabled only while a row is selected.
            setEnabled(treeTable.getSelectedItem() != null);
        }
    }

    private final class ViewInTimelineAction extends ActionItem {
        public ViewInTimelineAction() {
            setTitle("View in Timeline");
        }

        @Override public void perform(@NotNull final ComponentContext context) {
            ActionUtils.prepare(context);
            final int index = getSelectedIndex();
            navigator.showInTimeline(new NavigationTarget(focusedState, index));
        }

        @Override public void update(@NotNull final ComponentContext context) {
            setEnabled(treeTable.getSelectedItem() != null);
        }
    }

    private final class SelectRowAction extends NavigationAction {
        @Nullable @Override
        protected NavigationTarget getTarget(@NotNull final ComponentContext context) {
            // No target when nothing is selected.
            return treeTable.getSelectedItem() != null
                    ? new NavigationTarget(focusedState, getSelectedIndex()) : null;
        }
    }

    /**
     * Connects Row to the shared cell rendering, which takes both text and numeric values from the
     * row.
     */
    private final class CellValueProvider extends ObjectColumn<Row> {
        private CellValueProvider(@NotNull final EventTable focusedState) {
            super(resources, focusedState);
        }

        @Override protected boolean isMarked(@NotNull final Row row, @NotNull final Column column) {
            // In grouping mode, leaf cells in group-key columns are marked, while group cells are
            // not.
            return columnState.isGrouping()
                    && columnState.isGroupKey(column.key)
                    && row instanceof LeafRow;
        }

        @NotNull @Override protected String formatValue(
                @NotNull final Row row, @NotNull final Column column) {
            return row.formatValue(column, GroupedTreePanel.this, session);
        }

        @Override protected long numericValue(@NotNull final Row row, @NotNull final Column column) {
            return row.getValue(column, GroupedTreePanel.this);
        }
    }
}
