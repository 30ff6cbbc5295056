/*
 * Reads the test count from the report context's test statistics, widens it to long and returns it
 * as a Long. collect passes that same value on, typed as Object.
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.context.ReportContext;
import com.alvero.youmonitor.report.ValueCalculator;

public final class TotalTestCountValue extends ValueCalculator {

    @NotNull
    public Long totalTestCount(@NotNull ReportContext context) {
        return (long) context.getTestStatistics().getTestCount();
    }

    @Override
    @NotNull
    public Object collect(@NotNull final ReportContext context) {
        return totalTestCount(context);
    }
}
