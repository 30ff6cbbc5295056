/*
 * Walks every MavenExecutionElement in the report context and gathers each goal string into a
 * HashSet, which drops repeats, so three executions of "test" give one entry. collect returns that
 * set typed as Object, and the set is empty when the context has no such elements.
 */
package com.alvero.youmonitor.report.maven;

import java.util.HashSet;
import java.util.Set;
import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.context.ReportContext;
import com.alvero.youmonitor.build.MavenExecutionElement;
import com.alvero.youmonitor.report.ValueCalculator;

public final class MavenGoalSet extends ValueCalculator {

    @NotNull
    public Set<String> collectGoals(@NotNull final ReportContext context) {
        final Set<String> goals = new HashSet<>();
        context.forEachElement(MavenExecutionElement.class, element -> goals.add(element.goal)); // 收集所有 goal
        return goals;
    }

    @Override
    @NotNull
    public Object collect(@NotNull final ReportContext context) {
        return collectGoals(context);
    }
}
