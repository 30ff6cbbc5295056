/*
 * Base for calculators that pick elements by type through ReportContext.forEachElement, then by
 * the label subclasses read from each node.
 */
package com.alvero.youmonitor.report;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.ReportNode;
import com.alvero.youmonitor.context.ReportContext;

/**
 * Adds up count(node) over the elements of one type whose label equals the metric's label; the
 * sum is a Long.
 */
public abstract class ElementMetric extends ValueCalculator {
    @NotNull
    private final Class<? extends ReportNode> elementType;
    @NotNull
    private final String label;

    protected ElementMetric(@NotNull Class<? extends ReportNode> elementType, @NotNull String label) {
        this.elementType = elementType;
        this.label = label;
    }

    /**
     * Compared with equals to the metric's label; a node whose label differs adds nothing.
     */
    @NotNull
    protected abstract String label(@NotNull ReportNode node);

    protected int count(@NotNull ReportNode node) {
        return 1;
    }

    /**
     * What each matching node adds; package-private so ElementNameMetric can add durations instead
     * of counts.
     */
    long value(@NotNull ReportNode node) {
        return count(node);
    }

    @Override
    @NotNull
    public Object collect(@NotNull ReportContext context) {
        // A one-element array because the lambda cannot assign a local; two matching nodes
        // counting 1 each give 2.
        long[] total = {0};
        context.forEachElement(elementType, node -> {
            if (label.equals(label(node))) {
                total[0] += value(node);
            }
        });
        return total[0];
    }
}
