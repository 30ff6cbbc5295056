/*
 * Walks every MavenProjectElement in the report context and gathers its project string into a
 * HashSet, so repeated project names appear once. collect returns that set typed as Object, and
 * the set is empty when the context holds no project elements.
 */
package com.alvero.youmonitor.report.maven;

import java.util.HashSet;
import java.util.Set;
import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.context.ReportContext;
import com.alvero.youmonitor.build.MavenProjectElement;
import com.alvero.youmonitor.report.ValueCalculator;

public final class MavenProjectSet extends ValueCalculator {

    @NotNull
    public Set<String> collectProjects(@NotNull ReportContext context) {
        final Set<String> projects = new HashSet<>();
        context.forEachElement(MavenProjectElement.class, project -> projects.add(project.project));
        return projects;
    }

    @Override
    @NotNull
    public Object collect(@NotNull final ReportContext context) {
        return collectProjects(context);
    }
}
