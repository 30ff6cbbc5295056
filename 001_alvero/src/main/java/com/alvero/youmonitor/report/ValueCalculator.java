package com.alvero.youmonitor.report;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.context.ReportContext;

/**
 * Computes one value of a metric from the elements of a build.
 */
public abstract class ValueCalculator {
    @NotNull
    public abstract Object collect(@NotNull ReportContext context);
}
