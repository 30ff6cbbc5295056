/*
 * Sets up a duration metric for one Maven project. The record's project builds a MavenProjectName
 * calculator and forms the name, for example "Maven Project Duration: core".
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.report.DurationMetric;

public final class MavenProjectDurationMetric extends DurationMetric {

    public MavenProjectDurationMetric(@NotNull MavenProjectDurationData data) {
        super(data);
        setCalculator(new MavenProjectName(data.project));
        setName("Maven Project Duration: " + data.project);
    }
}
