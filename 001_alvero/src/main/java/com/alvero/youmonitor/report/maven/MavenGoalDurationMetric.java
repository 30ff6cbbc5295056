/*
 * Sets up a duration metric for one Maven goal. The record's goal builds a MavenGoalName
 * calculator and forms the name, for example "Maven Goal Duration: test".
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.report.DurationMetric;

public final class MavenGoalDurationMetric extends DurationMetric {

    public MavenGoalDurationMetric(@NotNull MavenGoalDurationData data) {
        super(data);
        setCalculator(new MavenGoalName(data.goal));
        setName("Maven Goal Duration: " + data.goal);
    }
}
