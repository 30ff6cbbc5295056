package com.alvero.youmonitor.report;

import com.alvero.annotations.NotNull;

/**
 * A metric whose value is a number of elements or tests.
 */
public abstract class CountMetric extends Metric {
    protected CountMetric(@NotNull DataRecord data) {
        super(data);
    }
}
