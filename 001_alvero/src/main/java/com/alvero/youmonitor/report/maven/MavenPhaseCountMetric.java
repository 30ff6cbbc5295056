/*
 * Sets up a count metric for one Maven phase. The record's phase picks a MavenPhaseDetail
 * calculator and forms the name, for example "Maven Phase Count: package".
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.report.CountMetric;

public class MavenPhaseCountMetric extends CountMetric {
    public MavenPhaseCountMetric(@NotNull MavenPhaseData mavenPhaseData) {
        super(mavenPhaseData);
        setCalculator(new MavenPhaseDetail(mavenPhaseData.phase));
        setName("Maven Phase Count: " + mavenPhaseData.phase);
    }
}
