/*
 * Sets up a duration metric for one Maven phase. The record's phase builds a MavenPhaseName
 * calculator and forms the name, for example "Maven Phase Duration: verify".
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.report.DurationMetric;

public final class MavenPhaseDurationMetric extends DurationMetric {

    public MavenPhaseDurationMetric(@NotNull MavenPhaseDurationData phaseData) {
        super(phaseData);
        setCalculator(new MavenPhaseName(phaseData.phase));
        setName("Maven Phase Duration: " + phaseData.phase);
    }
}
