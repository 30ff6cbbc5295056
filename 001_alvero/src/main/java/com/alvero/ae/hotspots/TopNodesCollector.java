/*
 * Finds the methods with the largest values of a sort metric and returns their value objects, best
 * first. collectTopNodes computes two inputs in parallel on the given executor: the methods met on
 * parent chains above masked frames, and per-method exclusive values with small ones zeroed. It
 * then runs a MetricCollector with a node filter built from both and cuts the sorted list. Value
 * function, metrics and source must be set through the with methods before collection.
 */
package com.alvero.ae.hotspots;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.base.WorkerThread;
import com.alvero.method.FrameTable;
import com.alvero.method.MethodInfo;
import com.alvero.method.MethodTable;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.BitSetFactory;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.BitSetView;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.Scope;
import com.alvero.util.PagedLongArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Function;

/**
 * Collects the nodes with the highest values of the sort metric.
 */
public final class TopNodesCollector<T> {

    @Nullable
    private Metric<T> sortMetric;

    @NotNull
    private final MetricCollector<T> aggregator;

    public TopNodesCollector(@NotNull ProfilingSession delegate) {
        aggregator =  new MetricCollector<>(delegate);
    }

    @NotNull
    public TopNodesCollector<T> withValueFunction(@NotNull Function<MethodInfo,T> function) {
        aggregator.setValueFunction(function);
        return this;
    }

    @NotNull
    public TopNodesCollector<T> withMetrics(@NotNull Metric<T>[] metrics,@NotNull Metric<T> sortMetric){
        this.aggregator.setMetrics(metrics);
        this.sortMetric = sortMetric;
        return this;
    }

    @NotNull
    public TopNodesCollector<T> withSource(@NotNull Scope scope) {
        this.aggregator.setSource(scope);
        return this;
    }

    @NotNull
    public TopNodesCollector<T> withExclusion(@Nullable Ancestry exclusion) {
        this.aggregator.setExclusion(exclusion);
        return this;
    }

    @WorkerThread
    public ArrayList<T> collectTopNodes(@NotNull ThreadPoolExecutor executor) {
        Assertions.assertBackground();

        // Both futures start at once on the executor; a failure in either is routed to
        // ClipboardUtil.reportFailure.
        CompletableFuture<BitSetView<?>> reachable = CompletableFuture.supplyAsync(
                this::computeReachable, executor).exceptionally(ClipboardUtil.reportFailure());
        CompletableFuture<PagedLongArray> values = CompletableFuture.supplyAsync(
                this::computeValues, executor).exceptionally(ClipboardUtil.reportFailure());
        // The reachable set is closed when the method returns.
        try (BitSetView<?> reachableMethods = reachable.join()) {
            PagedLongArray methodValues = values.join();

            // Enabled methods pass only if no climbed parent chain contained them; other methods
            // pass only if their value after the 1% cut is above zero.
            List<T> nodes = aggregator.setNodeFilter((m) -> {
                return m.isEnabled() ? !reachableMethods.contains(m.getMethodId()) : methodValues.get(m.getMethodId()) > 0;
            }).collectNodes();
            // An empty result returns at once, since getFirst would fail on an empty list.
            if (nodes.isEmpty()) {
                return new ArrayList<>();
            }
            LongValues aggregatedValue = Objects.requireNonNull(sortMetric).aggregated;
            nodes.sort(Comparator.comparingLong(aggregatedValue::get).reversed());
            long best = aggregatedValue.get(nodes.getFirst());
            // Example: a best value of 5,000 gives a cutoff of 50; integer division makes any best
            // below 100 give 0.
            long otherSelectedValue = best / 100;
            ArrayList<T> selected = new ArrayList<>();
            for (Object node : nodes) {
                // The first 20 nodes are always kept; after that the loop stops at the first value
                // under 1% of the best, and since the list is sorted descending, all later values
                // are under it too.
                if (aggregatedValue.get(node) < otherSelectedValue && selected.size() > 19) {
                    break;
                }
                selected.add((T) node);
            }
            return selected;
        }
    }

    @NotNull
    private BitSetView<?> computeReachable() {
        ProfilingSession snapshot = aggregator.getGraph();
        Ancestry safeNodes = snapshot.dominators().newMask();
        FrameTable frameTable = snapshot.getFrameTable();
        MethodTable methodTable = snapshot.getMethodTable();
        BitSetFactory factory = snapshot.getCallGraph().bitSetFactory();
        BitSetView<?> reachable = new BitSetView<>(factory, 0, methodTable.size());
        // safeNodes is listed as a resource so it is closed together with its copy and the visited
        // set.
        try (safeNodes;
             Ancestry candidates = safeNodes.copy();
             Ancestry visitedNodes = snapshot.newAncestry()) {
            for (BitSetIterator it = candidates.iterator();it.hasNext();){
                int id = it.next();
                // A frame already visited was marked on an earlier climb, which also marked all
                // its ancestors, so climbing again would add nothing.
                if (visitedNodes.contains(id)) {
                    continue;
                }
                MethodInfo methodInfo = snapshot.getFrameMethod(id);
                if (methodInfo.constructor || methodInfo.own) {
                    continue;
                }
                int parent = frameTable.parentOf(id);
                while (parent != 0 && !visitedNodes.contains(parent)) {
                    visitedNodes.mark(parent);
                    reachable.mark(frameTable.getFrameInfo(parent).getMethodId());
                    parent = frameTable.parentOf(parent);
                }
            }
        }
        return reachable;
    }

    @NotNull
    private PagedLongArray computeValues() {
        ProfilingSession graph = aggregator.getGraph();
        FrameTable frameTable = graph.getFrameTable();
        Ancestry ancestry = graph.dominators().newMask();
        NodeValueFunction function = Objects.requireNonNull(sortMetric).valueFunction.exclusive(graph);
        PagedLongArray result = new PagedLongArray();
        long max = 0;
        try (ancestry) {
            for (int id = graph.getFrameCount() - 1;id> 0; --id) {
                if (ancestry.contains(id)) continue;
                long value = function.get(id);
                result.add(frameTable.getFrameInfo(id).getMethodId(), value);
                max = Math.max(value, max);
            }
        }
        // Example: a largest value of 4,000 gives a cutoff of 40, so an entry of 39 becomes 0 and
        // one of 40 stays.
        max /= 100;
        long finalMax = max;
        result.forEach((it,value)->{
            if (value < finalMax) {
                result.set(it, 0);
            }
            return true;
        });
        return result;
    }
}
