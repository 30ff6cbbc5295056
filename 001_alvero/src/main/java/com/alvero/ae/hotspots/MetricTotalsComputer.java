/*
 * Sets the total of each aggregate metric, either from node 0 alone or summed over the frames of a
 * selection.
 */
package com.alvero.ae.hotspots;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AllocationMarker;
import com.alvero.method.FrameTable;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.BitSetIterator;

/**
 * Computes the totals of aggregate metrics, either from the root node or summed over the selected nodes.
 */
public final class MetricTotalsComputer {
    @NotNull
    private final FrameTable tree;
    @NotNull
    private final Metric<?>[] metrics;
    @Nullable
    private final Ancestry selection;

    public MetricTotalsComputer(@NotNull FrameTable tree, @NotNull Metric<?>[] metrics, @Nullable Ancestry selection) {
        this.tree = tree;
        this.metrics = metrics;
        this.selection = selection;
    }

    public void computeTotals() {
        for (Metric<?> metric : metrics) {
            // Every metric must be aggregate; totals are reset first so a rerun does not add to
            // old sums.
            Assertions.check(metric.kind == MetricKind.AGGREGATE);
            metric.total = 0;
        }
        // Without a selection the total is the metric's value at node 0 itself.
        if (selection == null) {
            for (Metric<?> metric : metrics) {
                metric.total = metric.valueFunction.get(0);
            }
            return;
        }

        // Summing runs over copy() of the selection after AllocationMarker.unmarkShadowed edits
        // that copy, and try-with-resources closes it on exit, even on failure. Example: two
        // remaining nodes valued 40 and 60 give a total of 100.
        try (Ancestry shouldVisit = this.selection.copy()) {
            AllocationMarker.unmarkShadowed(tree, shouldVisit);
            for (BitSetIterator it = shouldVisit.iterator();it.hasNext();){
                int node = it.next();
                for (Metric<?> metric : metrics) {
                    metric.total += metric.valueFunction.get(node);
                }
            }
        }
    }

}
