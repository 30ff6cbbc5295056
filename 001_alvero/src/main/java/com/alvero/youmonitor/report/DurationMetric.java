package com.alvero.youmonitor.report;

import com.alvero.annotations.NotNull;

/**
 * A metric whose value is a time in milliseconds.
 */
public abstract class DurationMetric extends Metric {
    protected DurationMetric(@NotNull DataRecord data) {
        super(data);
    }
}
