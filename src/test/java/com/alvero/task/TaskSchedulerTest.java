/*
 * Checks that TaskScheduler runs a graph of TaskGroup nodes reached from a root group.
 * Dependencies must run before their dependants, and a group reached along two paths must run only
 * once. The future from execute is joined, so a failure in any group shows up as a
 * CompletionException wrapping the thrown error.
 */
package com.alvero.task;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class TaskSchedulerTest {
    @Test
    void sharedDependencyRunsOnceBeforeItsDependants() {
        AtomicInteger sharedRuns = new AtomicInteger();
        AtomicInteger dependantsSeeingIt = new AtomicInteger();
        TaskGroup shared = new TaskGroup();
        shared.setAction(sharedRuns::incrementAndGet);
        TaskGroup job1 = new TaskGroup();
        job1.addDependencies(shared);
        // Each dependant adds the shared run count it sees, so the total is 2 only if shared ran
        // once and before both jobs: 1 + 1.
        job1.setAction(() -> dependantsSeeingIt.addAndGet(sharedRuns.get()));
        TaskGroup job2 = new TaskGroup();
        job2.addDependencies(shared);
        job2.setAction(() -> dependantsSeeingIt.addAndGet(sharedRuns.get()));
        // The root has no action of its own and only ties the two jobs together.
        TaskGroup root = new TaskGroup();
        root.addDependencies(job1, job2);

        new TaskScheduler(root).execute().join();

        assertEquals(1, sharedRuns.get());
        assertEquals(2, dependantsSeeingIt.get());
    }

    @Test
    void dependantFailsWhenADependencyThrows() {
        AssertionError failure = new AssertionError("broken");
        TaskGroup failing = new TaskGroup();
        failing.setAction(() -> {
            throw failure;
        });
        AtomicBoolean dependantRan = new AtomicBoolean();
        TaskGroup dependant = new TaskGroup();
        dependant.addDependencies(failing);
        dependant.setAction(() -> dependantRan.set(true));

        // The preemptive timeout turns a future that never completes after a failure into a failed
        // test instead of a hang.
        CompletionException e = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(CompletionException.class, () -> new TaskScheduler(dependant).execute().join()));

        // The cause is the very same AssertionError instance, and the dependant's action never
        // ran.
        assertSame(failure, e.getCause());
        assertFalse(dependantRan.get());
    }
}
