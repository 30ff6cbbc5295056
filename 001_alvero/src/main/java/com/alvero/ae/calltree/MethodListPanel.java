/*
 * Swing panel that shows a method list as a tree table fed by MethodListModel, with an optional
 * value filter box above it. Each profiling snapshot from the session stream reloads the table and
 * then restores node expansion through CallTreePanel. The subscription follows the panel's place
 * in a component hierarchy: it is disposed in removeNotify and recreated in addNotify. Rows pass
 * through SelectionFilter, which combines the measure-based NodeFilter with the filter box's match
 * on a row's first value.
 */
package com.alvero.ae.calltree;

import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.base.UiThread;
import com.alvero.method.AppModel;
import com.alvero.method.Measure;
import com.alvero.method.MethodInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.rx.Disposables;
import com.alvero.rx.Schedulers;
import com.alvero.help.Anchor;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.help.PopupMenus;
import com.alvero.help.Scope;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.ui.ValueFilterBox;
import com.alvero.ui.action.ActionGroup;
import com.alvero.help.export.ColumnFactory;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.tree.ScrollableTree;
import com.alvero.help.table.Sorter;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;
import com.alvero.ui.view.TreeView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class MethodListPanel extends JPanel implements TreeView<TreeNode> {
    /**
     * Settings key and title registered for the method list view.
     */
    @NotNull public static final SettingEntry METHOD_LIST_DESCRIPTOR =
            new SettingEntry(SettingKeys.CPU_METHOD_LIST, "Method list");

    private final @NotNull AppModel session;
    private final @NotNull TreeTable<TreeNode> table;
    private final @NotNull MethodListModel methodListModel;
    private final @Nullable ValueFilterBox filterToggle;
    private final @NotNull SelectionFilter selectionFilter;
    private final @NotNull Observable<ProfilingSession> snapshots;
    /**
     * Not final because addNotify replaces it after a disposal.
     */
    private @NotNull Disposable subscription;

    public MethodListPanel(
            @NotNull AppResources resources,
            @NotNull AppModel session,
            @NotNull Scope scope,
            @NotNull Measure[] measure,
            @Nullable ObjectBitSet objectFilter,
            @NotNull String storageId,
            @NotNull ColumnFactory columnFactory,
            @NotNull ActionGroup actionGroup,
            @NotNull SettingEntry performanceDescriptor,
            @NotNull String presetLabel,
            boolean enableToggle
    ) {
        // Passes null for the instrumentation filter and for the session stream, so snapshots then
        // come from Disposables.sessionUpdates.
        this(resources, session, scope, measure, null, objectFilter, storageId,
                columnFactory, actionGroup, performanceDescriptor, presetLabel, enableToggle, null);
    }

    @UiThread
    public MethodListPanel(
            @NotNull AppResources resources,
            @NotNull AppModel session,
            @NotNull Scope scope,
            @NotNull Measure[] measure,
            @Nullable CallMarker instrumentationFilter,
            @Nullable ObjectBitSet objectFilter,
            @NotNull String storageId,
            @NotNull ColumnFactory columnFactory,
            @NotNull ActionGroup actionGroup,
            @NotNull SettingEntry performanceDescriptor,
            @NotNull String presetLabel,
            boolean enableToggle,
            @Nullable Observable<ProfilingSession> sessionEvents
    ) {
        super(new GridBagLayout());

        // NodeFilter and the model both receive the measure array, which must hold at least one
        // entry.
        Assertions.check(measure != null);
        Assertions.check(measure.length > 0);

        this.session = session;

        // Built before the model so the same filter instance can be handed to it and later
        // installed on the table by selectFirstRow.
        selectionFilter = new SelectionFilter(new NodeFilter(measure));

        methodListModel = new MethodListModel(resources, session, scope, measure, instrumentationFilter,
                createExtraFilter(), enableToggle, selectionFilter);

        table = new TreeTableBuilder<TreeNode>()
                .model(methodListModel)
                .emptyText(presetLabel)
                .columnFactory(columnFactory)
                .rootVisible(false)
                .withDefaults()
                .persistence(resources.getSettings(), storageId)
                .build();

        // The filter box exists only when enableToggle is true; otherwise filterToggle stays null
        // and SelectionFilter accepts every row its delegate accepts.
        if (enableToggle) {
            filterToggle = new ValueFilterBox();
            // Each action on the box reapplies the filter and then repairs the selection.
            filterToggle.addActionListener(e -> selectFirstRow());
            add(filterToggle, new GridConstraints(0, 0, 2, 1, 1.0, 0.0,
                    Anchor.WEST, FillMode.HORIZONTAL, new Insets(5, 10, 5, 10)));
        } else {
            filterToggle = null;
        }

        add(new ScrollableTree(table), new GridConstraints(0, 1, 3, 1, 1.0, 1.0,
                Anchor.CENTER, FillMode.BOTH));

        // The instance is not stored; its buildGraph turns a row and its method path into an
        // Ancestry through the model.
        new CallTreeViewBase(table, objectFilter) {
            @Override
            protected @NotNull Ancestry buildGraph(@NotNull TreeRowData row, @NotNull ArrayList<MethodInfo> path) {
                return methodListModel.createSelection(row, path);
            }
        };

        ContextRegistry.addBinding(this, performanceDescriptor);
        ContextRegistry.putSupplier(this, ContextKeys.profilingSessionKey, session::getSession);
        ContextRegistry.putSupplier(this, ContextKeys.scopeKey, () -> scope);

        PopupMenus.install(table, actionGroup);

        // A supplied session stream takes precedence; in both cases events are observed on the
        // Schedulers.edt scheduler before onSnapshot runs.
        snapshots = (sessionEvents != null ? sessionEvents : Disposables.sessionUpdates(session, this))
                .observeOn(Schedulers.edt());
        subscription = snapshots.subscribe(this::onSnapshot);
    }

    @Override public void addNotify() {
        super.addNotify();
        // The check avoids a second subscription on the first add, when the constructor's
        // subscription is still live.
        if (subscription.isDisposed()) {
            subscription = snapshots.subscribe(this::onSnapshot);
        }
    }

    /**
     * The subscription is created in the constructor and again in addNotify. After this the panel
     * gets no more snapshots until it is added back to a hierarchy.
     */
    @Override public void removeNotify() {
        Disposables.dispose(subscription);
        super.removeNotify();
    }

    /**
     * Subclasses may override this to give the model an extra Ancestry filter; the default adds
     * none.
     */
    protected @Nullable Ancestry createExtraFilter() {
        return null;
    }

    private void selectFirstRow() {
        // Setting the filter can shrink the row count, so the old selection may now point past the
        // end.
        table.setFilter(selectionFilter);

        int selectedRow = table.getSelectedRow();
        // No selection (-1), or a stale index such as 7 when only 5 rows remain, moves the
        // selection to row 0.
        if (selectedRow == -1 || selectedRow >= table.getRowCount()) {
            table.selectRow(0);
        }
    }

    public void onSnapshot(@NotNull ProfilingSession snapshot) {
        // The table is reloaded first, so expansion is restored against the new rows.
        table.reload();
        applyModel();
    }

    private void applyModel() {
        CallTreePanel.restoreExpansion(session, methodListModel.measures, table);
    }

    @Override public @NotNull JComponent getComponent() {
        return this;
    }

    @Override public @NotNull TreeTable<TreeNode> getTable() {
        return table;
    }

    private final class SelectionFilter implements Sorter {
        private final Sorter<TreeNode> delegate;

        public SelectionFilter(Sorter<TreeNode> delegate) {
            this.delegate = delegate;
        }

        /**
         * A rejection by the delegate is final; only TreeRowData rows are also checked against the
         * filter box, and other node types pass.
         */
        public boolean acceptsRow(@NotNull TreeNode node) {
            if (!delegate.accept(node)) return false;

            if (node instanceof TreeRowData) {
                TreeRowData row = (TreeRowData) node;
                // A TreeRowData row's data is taken to be a SourcePoint, and its first value is
                // what the box matches.
                SourcePoint sourceItem = (SourcePoint) row.data;

                return filterToggle == null || filterToggle.matches(sourceItem.values[0]);
            } else {
                return true;
            }
        }

        @Override public boolean accept(@NotNull Object o) {
            // Sorter callers pass Object, which is cast to TreeNode here.
            return acceptsRow((TreeNode) o);
        }
    }
}
