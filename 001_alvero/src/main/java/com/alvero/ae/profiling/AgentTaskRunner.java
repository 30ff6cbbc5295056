/*
 * Runs a task against the profiler agent inside a progress dialog while a background thread polls
 * the agent for progress text and a percentage. execute opens the dialog through showProgress,
 * schedules a ProgressReporter on the single-thread executor, enables reporting and runs the task.
 * In a finally block it then disables reporting and shuts the executor down. The reportingEnabled
 * flag is shared between the task thread and the polling thread. runWithAgent and requireResult
 * are thin wrappers over execute: the first drops the result and the second insists on one.
 */
package com.alvero.ae.profiling;

import com.alvero.ui.ProgressAction;
import com.alvero.help.ProgressMonitor;
import com.alvero.help.ProgressTask;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.session.ProfilerSession;
import com.alvero.client.transport.errors.AbortedException;
import com.alvero.protocol.generated.GetProgressResponse;
import com.alvero.util.NoResultException;
import com.alvero.util.ResultHolder;
import com.alvero.util.logging.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class AgentTaskRunner {
    @NotNull
    private final ScheduledExecutorService executor;
    @NotNull
    private final ProfilerSession agentConnection;
    /**
     * The task thread writes this flag and the polling thread reads it, hence volatile; while it
     * is false the reporter skips its agent call.
     */
    private transient volatile boolean reportingEnabled;

    public AgentTaskRunner(@NotNull ProfilerSession agentConnection) {
        if (agentConnection == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // One thread is enough because each execute call schedules a single ProgressReporter.
        executor = Executors.newScheduledThreadPool(1);
        this.agentConnection = agentConnection;
    }

    public void runWithAgent(@NotNull Runnable runnable) {
        if (runnable == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Adapts the Runnable to a task that ignores its monitor and runner arguments and yields
        // null, so the result of execute is thrown away.
        execute((progressMonitor, connectionHandler) -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Returns the result of execute, or throws NoResultException when it is null, which covers
     * both a task that returns null and an aborted request.
     */
    @NotNull
    public <ReturnType> ReturnType requireResult(@NotNull AgentTask<ReturnType> task) {
        if (task == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        ReturnType result = execute(task);
        if (result == null) {
            throw new NoResultException();
        }
        if (result == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return result;
    }

    /**
     * Returns whatever the holder contains once showProgress returns. The task receives the
     * progress monitor and this runner, so it can switch reporting off and on itself.
     */
    @Nullable
    public <ReturnType> ReturnType execute(@NotNull AgentTask<ReturnType> task) {
        if (task == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        ResultHolder<ReturnType> resultHolder = new ResultHolder<>();
        showProgress(progressMonitor -> {
            // The first poll runs 150 ms after scheduling and each later one 500 ms after the
            // previous poll ends, so with quick polls a 1.2 s task sees polls at about 150, 650
            // and 1150 ms.
            executor.scheduleWithFixedDelay(new ProgressReporter(progressMonitor), 150, 500, TimeUnit.MILLISECONDS);
            try {
                enableProgressReporting();
                ReturnType result = task.run(progressMonitor, AgentTaskRunner.this);
                resultHolder.set(result);
            } catch (AbortedException ignore) {
                // an aborted request leaves the result empty
            } finally {
                // Runs whether the task returns, is aborted or throws, so polling stops in every
                // case.
                stopExecutor();
            }
        });
        return resultHolder.get();
    }

    private static void showProgress(@NotNull ProgressAction action) {
        if (action == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // The dialog starts out indeterminate; the reporter switches it to a percentage only once
        // the agent supplies one.
        new ProgressTask("Communicating with profiler agent...", 1, progressMonitor -> {
            progressMonitor.setIndeterminate(true);
            action.run(progressMonitor);
        });
    }

    /**
     * Lets the reporter query the agent on its next run; execute calls this just before starting
     * the task.
     */
    public void enableProgressReporting() {
        reportingEnabled = true;
    }

    /**
     * Makes the reporter skip its agent query without cancelling the schedule; a task can call
     * this through the runner it receives.
     */
    public void disableProgressReporting() {
        reportingEnabled = false;
    }

    /**
     * Clearing the flag first keeps any poll that starts before the shutdown takes effect from
     * querying the agent. shutdown cancels the periodic task but does not interrupt a poll that is
     * already running.
     */
    private synchronized void stopExecutor() {
        disableProgressReporting();
        executor.shutdown();
    }

    /**
     * Polls the agent on the executor thread and copies its progress into the dialog's monitor.
     */
    private final class ProgressReporter implements Runnable {
        @NotNull
        private final ProgressMonitor handle;

        public ProgressReporter(@NotNull ProgressMonitor handle) {
            if (handle == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            this.handle = handle;
        }

        @Override
        public void run() {
            try {
                // Skips the query when reporting is off or the user has cancelled the dialog.
                if (reportingEnabled && !handle.getCancelToken().isCancelled()) {
                    GetProgressResponse response = agentConnection.getProgress();
                    // A response without a message leaves the monitor unchanged, even when it
                    // carries a percentage.
                    if (response.hasMessage()) {
                        handle.setText(response.getMessage());
                        if (response.hasPercent()) {
                            handle.setIndeterminate(false);
                            handle.setProgress(response.getPercent());
                        } else {
                            handle.setIndeterminate(true);
                        }
                    }
                }
            } catch (Throwable e) {
                Log.warn("Cannot get progress; " + e.getMessage(), e);
            }
        }
    }
}
