/*
 * Element metric over MavenExecutionElement nodes, built with a goal label. label casts each node
 * to MavenExecutionElement and returns its goal through readGoal, so a node of any other type
 * raises ClassCastException.
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.build.MavenExecutionElement;
import com.alvero.youmonitor.report.ElementMetric;
import com.alvero.youmonitor.ReportNode;

public final class MavenGoalDetail extends ElementMetric {

    public MavenGoalDetail(@NotNull String label) {
        super(MavenExecutionElement.class, label);
    }

    @NotNull
    protected String readGoal(@NotNull final MavenExecutionElement execution) {
        return execution.goal;
    }

    @Override
    @NotNull
    protected String label(@NotNull final ReportNode node) {
        return readGoal((MavenExecutionElement) node);
    }
}
