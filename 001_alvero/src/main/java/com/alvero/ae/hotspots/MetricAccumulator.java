package com.alvero.ae.hotspots;

import com.alvero.annotations.NotNull;
import com.alvero.help.LongSink;
import com.alvero.ui.format.CountFormat;

/**
 * A column of a value of each row; with a maximum, each value shows its share of it too.
 */
public final class MetricAccumulator<T> extends LongSink<T> {
    @NotNull
    private LongValues<T> function;
    private long maximum;

    public MetricAccumulator(@NotNull LongValues<T> function) {
        this.function = function;
    }

    public void setFunction(@NotNull LongValues<T> function) {
        this.function = function;
    }

    public void setMaximum(long maximum) {
        this.maximum = maximum;
    }

    @Override
    protected void update(@NotNull T row) {
        long value = function.get(row);
        if (maximum > 0) {
            setText(value, CountFormat.format(value) + " (" + Math.round(value * 100.0 / maximum) + "%)", false);
        } else {
            setValue(value);
        }
    }
}
