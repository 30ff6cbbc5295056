/*
 * A Task whose work is a replaceable Action, a no-op by default, and whose dependencies sit in a
 * list that only grows. With the default action it just waits for its dependencies, as the root
 * task in TaskScheduler.main does.
 */
package com.alvero.task;

import com.alvero.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public final class TaskGroup implements Task {
    @NotNull
    private com.alvero.util.function.Action action = com.alvero.util.function.Action.NOOP;
    @NotNull
    private final ArrayList<Task> dependencies = new ArrayList<>();

    @Override
    public void run() {
        this.action.call();
    }

    @Override
    public List<? extends Task> getDependencies() {
        // Returns the internal list; TaskScheduler reads it once when it first schedules this
        // task.
        return this.dependencies;
    }

    public void addDependencies(@NotNull Task... tasks) {
        if (tasks == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Duplicates are kept; TaskScheduler still runs a repeated task only once because it
        // caches one future per task.
        for (Task task : tasks) {
            this.dependencies.add(task);
        }
    }

    public void setAction(@NotNull com.alvero.util.function.Action action) {
        if (action == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        this.action = action;
    }
}
