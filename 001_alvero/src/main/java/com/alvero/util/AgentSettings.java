package com.alvero.util;

import com.alvero.annotations.NotNull;

import java.io.File;

/**
 * Where the profiler agent is: the system property alvero.agent.path, by default the agent
 * stand-in that the build makes from stubs/agent.
 */
public final class AgentSettings {
    @NotNull
    public final String agentPath;

    private AgentSettings(@NotNull String agentPath) {
        this.agentPath = agentPath;
    }

    @NotNull
    public static AgentSettings getDefault() {
        return new AgentSettings(System.getProperty("alvero.agent.path", new File("target/alvero-1.0-SNAPSHOT-agent.jar").getAbsolutePath()));
    }
}
