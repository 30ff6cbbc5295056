/*
 * Sets up a count metric for one Maven project. The record's project picks a MavenProjectDetail
 * calculator and forms the name, for example "Maven Project Count: core".
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.report.CountMetric;

public final class MavenProjectCountMetric extends CountMetric {
    public MavenProjectCountMetric(@NotNull MavenProjectData data) {
        super(data);
        setCalculator(new MavenProjectDetail(data.project));
        setName("Maven Project Count: " + data.project);
    }
}
