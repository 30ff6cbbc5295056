/*
 * Runs a dependency graph of tasks on a cached thread pool. execute walks the graph depth-first
 * from the root and records one CompletableFuture per distinct task in the futures map. For each
 * task it submits a job that waits for the task's dependencies, runs the task and completes that
 * task's future. Failures travel upward through the futures to the root. main builds a demo graph
 * where two jobs share one long task.
 */
package com.alvero.task;

import com.alvero.util.Stopwatch;
import com.alvero.annotations.NotNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskScheduler {
    @NotNull
    private final Task root;
    @NotNull
    private final HashMap<Task, CompletableFuture<?>> futures = new HashMap<>();
    @NotNull
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public TaskScheduler(@NotNull Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        this.root = task;
    }

    public CompletableFuture<?> execute() {
        CompletableFuture<?> scheduleTask = scheduleTask(this.root);
        // shutdown lets the submitted jobs finish. A later execute finds the root in futures and
        // returns the same future without submitting anything.
        this.executor.shutdown();
        return scheduleTask;
    }

    // Each task is scheduled once and runs after all of its dependencies have completed.
    private CompletableFuture<?> scheduleTask(@NotNull Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        CompletableFuture<?> existing = this.futures.get(task);
        if (existing != null) {
            return existing;
        }
        CompletableFuture<Object> future = new CompletableFuture<>();
        // Stored before the dependencies are scheduled. A task reached again through a cycle
        // therefore gets its own unfinished future, and the tasks in that cycle wait on each
        // other.
        this.futures.put(task, future);
        List<? extends Task> dependencies = task.getDependencies();
        ArrayList<CompletableFuture<?>> dependencyFutures = new ArrayList<>();
        for (Task dependency : dependencies) {
            dependencyFutures.add(scheduleTask(dependency));
        }
        // allOf with no futures is already complete, so a task without dependencies runs as soon
        // as a thread picks it up.
        CompletableFuture<Void> allDependencies = CompletableFuture.allOf(dependencyFutures.toArray(new CompletableFuture[0]));
        this.executor.submit(() -> {
            try {
                // join throws a CompletionException if any dependency failed. The catch then fails
                // this task's future without running it, passing the failure on toward the root.
                allDependencies.join();
                task.run();
                future.complete(null);
                return null;
            } catch (Throwable e) {
                future.completeExceptionally(e);
                throw e;
            }
        });
        return future;
    }

    /**
     * longTask1 (3 s) and longTask2 (4 s) start together. job1 prints after about 3 s and job2
     * after about 4 s, since it waits for both. The root therefore finishes after about 4 s rather
     * than 7 s, and longTask1 runs once even though both jobs depend on it.
     */
    public static void main(String[] args) {
        TaskGroup root = new TaskGroup();
        TaskGroup longTask1 = new TaskGroup();
        longTask1.setAction(() -> {
            try {
                Stopwatch stopwatch = new Stopwatch();
                System.out.println("Long#1 calculation");
                Thread.sleep(3000L);
                System.out.println("Long#1 complete; w = " + stopwatch);
            } catch (Throwable th) {
                throw sneakyThrow(th);
            }
        });
        TaskGroup job1 = new TaskGroup();
        job1.addDependencies(longTask1);
        job1.setAction(() -> System.out.println("job1 complete"));
        TaskGroup longTask2 = new TaskGroup();
        longTask2.setAction(() -> {
            try {
                Stopwatch stopwatch = new Stopwatch();
                System.out.println("Long#2 calculation");
                Thread.sleep(4000L);
                System.out.println("Long#2 complete; w = " + stopwatch);
            } catch (Throwable th) {
                throw sneakyThrow(th);
            }
        });
        TaskGroup job2 = new TaskGroup();
        job2.addDependencies(longTask1, longTask2);
        job2.setAction(() -> System.out.println("job2 complete"));
        root.addDependencies(job1, job2);
        Stopwatch stopwatch = new Stopwatch();
        TaskScheduler scheduler = new TaskScheduler(root);
        System.out.println("Synchronizing...");
        scheduler.execute().join();
        System.out.println("Synchronization complete...; w=" + stopwatch);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is not checked at runtime, so the original exception object propagates
        // unchanged; the RuntimeException return type only lets callers write throw
        // sneakyThrow(th).
        throw (T) thrown;
    }
}
