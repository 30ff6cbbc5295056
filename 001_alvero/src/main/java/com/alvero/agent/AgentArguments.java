package com.alvero.agent;

import com.alvero.annotations.NotNull;
import com.alvero.util.AgentSettings;

/**
 * The JVM option that loads the profiler agent: -javaagent for a jar, -agentpath for a native
 * library.
 */
public final class AgentArguments {
    @NotNull
    public static String agentPath(@NotNull AgentSettings settings) {
        return settings.agentPath;
    }

    @NotNull
    public static String withOptions(@NotNull String agentPath, @NotNull String options) {
        String option = (agentPath.endsWith(".jar") ? "-javaagent:" : "-agentpath:") + agentPath;
        return options.isEmpty() ? option : option + "=" + options;
    }
}
