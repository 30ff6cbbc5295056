package com.alvero.analysis;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.util.function.IntConsumer;

/**
 * Reports the progress, in percent, of the work running on the current thread.
 */
public final class ProgressTracker {
    private static final ThreadLocal<ProgressTracker> CURRENT = ThreadLocal.withInitial(() -> new ProgressTracker(percent -> {}));

    @NotNull private final IntConsumer listener;
    @Nullable private Range range;

    public ProgressTracker(@NotNull IntConsumer listener) {
        this.listener = listener;
    }

    @NotNull
    public static ProgressTracker current() {
        return CURRENT.get();
    }

    /**
     * Runs the task on this thread with this tracker as the current one.
     */
    public void run(@NotNull Runnable task) {
        ProgressTracker previous = CURRENT.get();
        CURRENT.set(this);
        try {
            task.run();
        } finally {
            CURRENT.set(previous);
        }
    }

    /**
     * Starts a part of the work that takes the percents from start to end in the given number of
     * steps.
     */
    @NotNull
    public Range startRange(int start, int end, int steps) {
        range = new Range(start, end, steps);
        listener.accept(start);
        return range;
    }

    public void endRange() {
        if (range != null) listener.accept(range.end);
        range = null;
    }

    public final class Range {
        private final int start;
        private final int end;
        private final int steps;
        private int done;
        private int percent;

        Range(int start, int end, int steps) {
            this.start = start;
            this.end = end;
            this.steps = Math.max(steps, 1);
            percent = start;
        }

        public void advance() {
            done++;
            int now = start + (int) ((long) (end - start) * Math.min(done, steps) / steps);
            if (now != percent) {
                percent = now;
                listener.accept(now);
            }
        }
    }
}
