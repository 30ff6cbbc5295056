/*
 * Sets up a report-wide test count metric that takes no input. It uses a new TotalTestCountData
 * record, a TotalTestCountValue calculator, and a fixed name, title and description.
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.youmonitor.report.CountMetric;

public final class TotalTestCountMetric extends CountMetric {
    public TotalTestCountMetric() {
        super(new TotalTestCountData());
        setCalculator(new TotalTestCountValue());
        setName("Total Test Count");
        setTitle("Total Test Count");
        setDescription("Total test count");
    }
}
