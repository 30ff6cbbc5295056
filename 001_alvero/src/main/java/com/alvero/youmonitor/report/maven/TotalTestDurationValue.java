/*
 * Returns the total test duration taken from the report context's test statistics as a Long.
 * collect passes that value on unchanged, typed as Object.
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.context.ReportContext;
import com.alvero.youmonitor.report.ValueCalculator;

public final class TotalTestDurationValue extends ValueCalculator {

    @NotNull
    public Long totalTestDuration(@NotNull ReportContext context) {
        return context.getTestStatistics().getTestDuration();
    }

    @Override
    @NotNull
    public Object collect(@NotNull final ReportContext context) {
        return totalTestDuration(context);
    }
}
