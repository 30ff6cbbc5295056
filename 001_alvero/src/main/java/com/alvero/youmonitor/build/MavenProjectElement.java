package com.alvero.youmonitor.build;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.ReportNode;

/**
 * The build of one project (module) of the reactor.
 */
public final class MavenProjectElement extends ReportNode {
    @NotNull
    public final String project;

    public MavenProjectElement(@NotNull String project, long duration) {
        super(duration);
        this.project = project;
    }
}
