/*
 * Sets up a count metric for one Maven goal. The record's goal selects a MavenGoalDetail
 * calculator and forms the name, for example "Maven Goal Count: compile".
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.report.CountMetric;

public final class MavenGoalCountMetric extends CountMetric {
    public MavenGoalCountMetric(@NotNull MavenGoalData data) {
        super(data);
        setCalculator(new MavenGoalDetail(data.goal));
        setName("Maven Goal Count: " + data.goal);
    }
}
