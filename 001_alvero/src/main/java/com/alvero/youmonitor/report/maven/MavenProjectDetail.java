/*
 * Element metric over MavenProjectElement nodes, built with a project label. label casts each node
 * to MavenProjectElement and returns its project through readProject, so a node of any other type
 * raises ClassCastException.
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.build.MavenProjectElement;
import com.alvero.youmonitor.report.ElementMetric;
import com.alvero.youmonitor.ReportNode;

public final class MavenProjectDetail extends ElementMetric {
    public MavenProjectDetail(@NotNull String label) {
        super(MavenProjectElement.class, label);
    }

    @NotNull
    protected String readProject(@NotNull final MavenProjectElement project) {
        return project.project;
    }

    @Override
    @NotNull
    protected String label(@NotNull final ReportNode node) {
        return readProject((MavenProjectElement) node);
    }
}
