/*
 * Groups the frames of a profiling session by method and sums metric values over them.
 * collectNodes walks the frames chosen by the source scope and call marker. It drops frames
 * outside the exclusion set, access methods and frames the node filter rejects, then maps each
 * method id to one value object built once by the value function. For each metric it adds the
 * frame's exclusive value to that object's aggregate. The setters configure the next run and must
 * precede collectNodes, which runs on a worker thread.
 */
package com.alvero.ae.hotspots;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.base.WorkerThread;
import com.alvero.method.CallGraph;
import com.alvero.method.FrameTable;
import com.alvero.method.MethodInfo;
import com.alvero.method.ProfilingSession;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.help.Scope;
import com.alvero.ae.calltree.CallMarker;
import com.alvero.util.ClassMap;
import com.alvero.util.Comparisons;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Computes and collects values from methods
 */
public final class MetricCollector<T> {

    @NotNull
    private final ProfilingSession graph;
    @Nullable
    private Scope source;
    @Nullable
    private CallMarker filter;
    @Nullable
    private Ancestry exclusion;
    /**
     * Starts as a function that throws, so a value function must be set before collectNodes meets
     * its first accepted frame.
     */
    @NotNull
    private Function<MethodInfo, T> valueFunction;
    @NotNull
    private Metric<T>[] metrics;
    @NotNull
    private Predicate<MethodInfo> nodeFilter;

    public MetricCollector(@NotNull ProfilingSession graph) {
        this.source = null;
        this.valueFunction = (method) -> {
            throw new UnsupportedOperationException(); // should never be invoked
        };
        this.metrics = new Metric[0];
        this.nodeFilter = Comparisons.acceptAll();
        this.graph = graph;
    }

    @NotNull
    public ProfilingSession getGraph() {
        return graph;
    }

    @NotNull
    public MetricCollector<T> setValueFunction(@NotNull Function<MethodInfo, T> valueFunction) {
        this.valueFunction = valueFunction;
        return this;
    }

    @NotNull
    public Metric<T>[] getMetrics() {
        return metrics;
    }

    @NotNull
    public MetricCollector<T> setMetrics(@NotNull Metric<T>[] metrics) {
        this.metrics = Assertions.copyOf(metrics);
        return this;
    }

    @NotNull
    public MetricCollector<T> setNodeFilter(@NotNull Predicate<MethodInfo> nodeFilter) {
        this.nodeFilter = nodeFilter;
        return this;
    }


    @NotNull
    public MetricCollector<T> setSource(@NotNull Scope source) {
        this.source = source;
        return this;
    }


    @NotNull
    public MetricCollector<T> setExclusion(@Nullable Ancestry exclusion) {
        this.exclusion = exclusion;
        return this;
    }

    @NotNull
    public MetricCollector<T> setFilter(@Nullable CallMarker filter) {
        this.filter = filter;
        return this;
    }

    @WorkerThread
    public List<T> collectNodes() {
        Assertions.assertBackground();


        // From here on the local graph is the call graph, while this.graph is the profiling
        // session; both are used below.
        CallGraph graph = this.graph.getCallGraph();
        FrameTable tree = graph.getFrameTable();
        ClassMap<T> cachedNodes = new ClassMap<>();
        Scope source = Objects.requireNonNull(this.source);
        for (BitSetIterator it = this.graph.getFrames(source,filter);it.hasNext();) {
            int node = it.next();
            // When an exclusion set is given, only frames it contains go on; a null set keeps
            // every frame.
            if (exclusion != null && exclusion.contains(node) == false) {
                continue;
            }
            MethodInfo frame = tree.getFrameInfo(node);
            if (frame.isAccessMethod() || nodeFilter.test(frame) == false) {
                continue;
            }
            // The value object is created once per method id, so later frames of the same method
            // reuse it and their metric values pile up on it.
            T pcNode = cachedNodes.computeIfAbsent(frame.getMethodId(), (id) -> valueFunction.apply(frame));
            boolean reentrantCall = graph.isRecursive(node);
            for (Metric<T> metric : this.metrics) {
                // recursive calls are not added to aggregate metrics
                if (reentrantCall && metric.kind == MetricKind.AGGREGATE) {
                    continue;
                }
                // Read, add and write back: two frames of one method valued 30 and 70 leave 100. A
                // frame adds its own value, with that of the filtered calls below it.
                long old = metric.aggregated.get(pcNode);
                // The frame's value minus what the session's dominators report for its children,
                // floored at zero, as NodeValueFunction.exclusiveWith computes it.
                long value = metric.valueFunction.exclusive(this.graph).get(node);
                metric.aggregatedWriter.set(pcNode, old + value);
            }
        }
        return cachedNodes.toList();
    }
}
