package com.alvero.ae.profiling;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.ProgressMonitor;

/**
 * Requests to the profiler agent that AgentTaskRunner runs while its progress shows; the runner
 * lets the task turn the agent's progress reports off and on.
 */
public interface AgentTask<ReturnType> {
  @Nullable
  ReturnType run(@NotNull ProgressMonitor progress, @NotNull AgentTaskRunner runner);
}
