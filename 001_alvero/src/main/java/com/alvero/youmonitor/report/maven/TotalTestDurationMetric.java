/*
 * Sets up a report-wide test duration metric from a new TotalTestDurationData record, a
 * TotalTestDurationValue calculator and the fixed name "Total Test Duration".
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.youmonitor.report.DurationMetric;

public final class TotalTestDurationMetric extends DurationMetric {
    public TotalTestDurationMetric() {
        super(new TotalTestDurationData());
        setCalculator(new TotalTestDurationValue());
        setName("Total Test Duration");
    }
}
