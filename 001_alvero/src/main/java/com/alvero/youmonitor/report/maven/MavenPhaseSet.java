/*
 * Collects the distinct non-empty phase strings of all MavenExecutionElement nodes in the context.
 * The HashSet merges repeats, so two executions in phase "compile" and one with an empty phase
 * yield just {"compile"}. collect hands the set back typed as Object.
 */
package com.alvero.youmonitor.report.maven;

import java.util.HashSet;
import java.util.Set;
import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.context.ReportContext;
import com.alvero.youmonitor.build.MavenExecutionElement;
import com.alvero.youmonitor.report.ValueCalculator;

public final class MavenPhaseSet extends ValueCalculator {

    @NotNull
    public Set<String> collectPhases(@NotNull ReportContext context) {
        final Set<String> phases = new HashSet<>();
        context.forEachElement(MavenExecutionElement.class, element -> {
            if (!element.phase.isEmpty()) { // 跳过空的 phase
                phases.add(element.phase);
            }
        });
        return phases;
    }

    @Override
    @NotNull
    public Object collect(@NotNull final ReportContext context) {
        return collectPhases(context);
    }
}
