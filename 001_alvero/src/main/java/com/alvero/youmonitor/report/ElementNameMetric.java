package com.alvero.youmonitor.report;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.ReportNode;

/**
 * Adds up the durations of the elements of one type whose label equals the metric's label.
 */
public abstract class ElementNameMetric extends ElementMetric {
    protected ElementNameMetric(@NotNull Class<? extends ReportNode> elementType, @NotNull String label) {
        super(elementType, label);
    }

    @Override
    long value(@NotNull ReportNode node) {
        return node.duration;
    }
}
