/*
 * Unit of work that TaskScheduler runs after its dependencies complete.
 */
package com.alvero.task;

import java.util.List;

public interface Task {
    List<? extends Task> getDependencies();

    void run();
}
