/*
 * Tab that lists allocation hot spots for a profiling snapshot, ranked by object count or total
 * size as chosen by Measure. computeResult runs computeSummary in the background, which builds
 * count and size metrics, then computes their totals and collects the top nodes in parallel on the
 * executor's thread pool. applyResult hands the resulting RetainedSizeQuery to applySummary on the
 * UI thread. The three MetricAccumulator fields are shared with the table's columns, so
 * applySummary updates the percentage scale and the column maxima without rebuilding the table.
 */
package com.alvero.ae.hotspots;

import com.alvero.actions.StandardActions;
import com.alvero.app.AppResources;
import com.alvero.contract.BackgroundThread;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.base.UiThread;
import com.alvero.method.AppModel;
import com.alvero.method.CallGraph;
import com.alvero.method.FrameTable;
import com.alvero.method.ProfilingModes;
import com.alvero.method.ProfilingSession;
import com.alvero.g.allocation.SessionAllocationMetrics;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.rx.Disposables;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.PopupMenus;
import com.alvero.help.Scope;
import com.alvero.help.SettingEntry;
import com.alvero.help.SettingKeys;
import com.alvero.ui.TabBase;
import com.alvero.ui.async.component.AsyncView;
import com.alvero.ae.calltree.NodeValueReader;
import com.alvero.ui.columns.Columns;
import com.alvero.help.export.ColumnFactory;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.tree.ColumnList;
import com.alvero.ui.table.RowSource;
import com.alvero.ui.table.ItemQuery;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.view.TreeView;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;

public final class HotSpotsTab extends TabBase {
    private final @NotNull Measure measure;
    private final @Nullable ObjectBitSet objectFilter;
    /**
     * Backs the percentage column; its constant-zero function is replaced in applySummary once
     * totals are known.
     */
    private final @NotNull MetricAccumulator<NodeStats> zeroWeight = new MetricAccumulator<>(x -> 0L);
    private final @NotNull MetricAccumulator<NodeStats> countWeight = new MetricAccumulator<>(NodeStats::getCount);
    private final @NotNull MetricAccumulator<NodeStats> sizeWeight = new MetricAccumulator<>(NodeStats::getSize);

    /**
     * Returns the AsyncView wrapper rather than the tab itself; session updates are bound to the
     * wrapper and set as the tab's source.
     */
    public static @NotNull TreeView<NodeStats> create(
            @NotNull AppResources resources,
            @NotNull AppModel session,
            @NotNull Measure measure,
            @Nullable ObjectBitSet objectFilter
    ) {
        HotSpotsTab basis = new HotSpotsTab(resources, session, measure, objectFilter);
        AsyncView.TreeViewAdapter result = AsyncView.wrapTreeView(basis);
        basis.setSource(Disposables.sessionUpdates(session, result));
        return result;
    }

    private HotSpotsTab(@NotNull AppResources resources, @NotNull AppModel session, @NotNull Measure measure,
                        @Nullable ObjectBitSet objectFilter) {
        super(resources);

        this.measure = measure;
        this.objectFilter = objectFilter;

        // The setting entry and its title follow the measure.
        if (measure == Measure.SIZE) {
            ContextRegistry.addBinding(this, new SettingEntry(SettingKeys.ALLOC_HOT_SPOTS_BY_SIZE, "Hot spots by object size"));
        } else {
            ContextRegistry.addBinding(this, new SettingEntry(SettingKeys.ALLOC_HOT_SPOTS_BY_COUNT, "Hot spots by object count"));
        }

        ColumnList<NodeStats> columns = new ColumnList<NodeStats>();
        columns.add(Columns.nameColumn(resources.getIcons()));
        // The percentage column matches the measure, and only the column for the chosen measure is
        // the default sort.
        columns.add((measure == Measure.COUNT ? Columns.countPercentColumn() : Columns.sizePercentColumn()).value(zeroWeight));
        columns.add(Columns.countColumn().value(countWeight).defaultSort(measure == Measure.COUNT));
        columns.add(Columns.sizeColumn().value(sizeWeight).defaultSort(measure == Measure.SIZE));

        final TreeTable<NodeStats> table = new TreeTable<NodeStats>(
                new RowSource<NodeStats>(NodeStats.EMPTY), columns,
                null, new ColumnFactory("Callee List"));
        table.setRootVisible(false);
        PopupMenus.install(table, StandardActions.createCommonActions(resources));

        // These suppliers read the table's state when the context asks, not at construction.
        ContextRegistry.putSupplier(this, ContextKeys.profilingSessionKey, () -> RetainedSizeQuery.graphOf(table));
        ContextRegistry.putSupplier(this, ContextKeys.nodeActionKey, () -> SubgraphView.fromContext(table));

        new NodeValueReader(table);

        setContent(table);
    }

    private @NotNull LongValues<NodeStats> measureFunction() {
        return measure == Measure.COUNT ? NodeStats::getCount : NodeStats::getSize;
    }

    @UiThread protected void applySummary(@NotNull RetainedSizeQuery summary) {
        // The total is clamped to at least 1 to avoid dividing by zero; with a count total of 400,
        // a node with count 100 shows 100 × 1/400 = 0.25.
        long totalWeight = Math.max(1, measure == Measure.COUNT ? summary.getMinSize() : summary.getMaxSize());
        zeroWeight.setFunction(measureFunction().scaled(1.0 / totalWeight));
        countWeight.setMaximum(summary.getMinSize());
        sizeWeight.setMaximum(summary.getMaxSize());
    }

    @BackgroundThread protected @NotNull RetainedSizeQuery computeSummary(@NotNull ProfilingSession snapshot) {
        RetainedSizeQuery query = new RetainedSizeQuery(snapshot);
        {
            CallGraph graph = snapshot.getCallGraph();
            // Without allocation data the query carries only the snapshot, with no items or
            // totals.
            if (!ProfilingModes.hasAllocations(snapshot.getAllocMode())) return query;

            FrameTable methods = graph.getFrameTable();

            SessionAllocationMetrics metrics = new SessionAllocationMetrics(snapshot, objectFilter, null, false);
            NodeValueFunction countValue = metrics.objects.getValues()::get;
            NodeValueFunction sizeValue = metrics.size.getValues()::get;
            Metric<NodeStats> countMetric = new Metric<>(MetricKind.AGGREGATE, countValue, NodeStats::getCount, NodeStats::setCount);
            Metric<NodeStats> sizeMetric = new Metric<>(MetricKind.AGGREGATE, sizeValue, NodeStats::getSize, NodeStats::setSize);
            // Both metrics are filled during collection; metricToSort decides which one orders the
            // top nodes.
            @SuppressWarnings("unchecked") Metric<NodeStats>[] bothMetrics = new Metric[]{countMetric, sizeMetric};
            Metric<NodeStats> metricToSort = measure == Measure.COUNT ? countMetric : sizeMetric;

            ThreadPoolExecutor threadPool = executors.current().getThreadPool();

            // Totals and top-node collection run at the same time on the same pool.
            CompletableFuture<?> totals = CompletableFuture.runAsync(
                    new MetricTotalsComputer(methods, new Metric[]{countMetric, sizeMetric}, null)::computeTotals, threadPool)
                    .exceptionally(ClipboardUtil.reportFailure());

            TopNodesCollector<NodeStats> collector = new TopNodesCollector<NodeStats>(snapshot)
                    .withSource(Scope.ALLOCATIONS)
                    .withValueFunction(NodeStats::new)
                    .withMetrics(bothMetrics, metricToSort);

            CompletableFuture<ArrayList<NodeStats>> nodes =
                    CompletableFuture.supplyAsync(() -> collector.collectTopNodes(threadPool), threadPool)
                            .exceptionally(ClipboardUtil.reportFailure());

            // Waits for both tasks, so the metric totals below are read only after the totals task
            // has finished.
            CompletableFuture.allOf(totals, nodes).join();

            // The count total goes into minSize and the size total into maxSize; applySummary
            // reads them back with the same pairing.
            return query
                    .setItems(nodes.join().toArray(NodeStats.EMPTY))
                    .setMinSize(countMetric.total)
                    .setMaxSize(sizeMetric.total)
                    .setSelection(metrics.selection);
        }
    }

    @Override @UiThread protected void applyResult(@NotNull ItemQuery result) {
        // The cast holds because computeResult returns computeSummary's RetainedSizeQuery.
        applySummary((RetainedSizeQuery) result);
    }

    @Override @BackgroundThread protected @NotNull ItemQuery computeResult(@NotNull Object input) {
        return computeSummary((ProfilingSession) input);
    }
}
