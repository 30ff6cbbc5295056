package com.alvero.ae.hotspots;

import com.alvero.annotations.NotNull;

/**
 * A value of call-tree nodes that is added up per row: valueFunction reads a node's value,
 * aggregated and aggregatedWriter read and write a row's sum, and total is the value of the whole
 * tree.
 */
public final class Metric<T> {
    public interface Writer<T> {
        void set(T row, long value);
    }

    @NotNull
    public final MetricKind kind;
    @NotNull
    public final NodeValueFunction valueFunction;
    @NotNull
    public final LongValues<T> aggregated;
    @NotNull
    public final Writer<T> aggregatedWriter;
    public long total;

    public Metric(@NotNull MetricKind kind, @NotNull NodeValueFunction valueFunction, @NotNull LongValues<T> aggregated,
                  @NotNull Writer<T> aggregatedWriter) {
        this.kind = kind;
        this.valueFunction = valueFunction;
        this.aggregated = aggregated;
        this.aggregatedWriter = aggregatedWriter;
    }
}
