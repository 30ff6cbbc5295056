package com.alvero.youmonitor.build;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.ReportNode;

/**
 * One plugin goal run in a lifecycle phase; the phase is empty for a goal called directly.
 */
public final class MavenExecutionElement extends ReportNode {
    @NotNull
    public final String goal;
    @NotNull
    public final String phase;

    public MavenExecutionElement(@NotNull String goal, @NotNull String phase, long duration) {
        super(duration);
        this.goal = goal;
        this.phase = phase;
    }
}
