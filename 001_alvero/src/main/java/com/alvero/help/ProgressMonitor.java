/*
 * Holds the progress of a running task in volatile fields, so one thread can write them and the
 * event dispatch thread can read them. Each setter stores its value and, if the monitor was built
 * with a listener, queues that listener on the event dispatch thread. A thread-local holds each
 * thread's current monitor: setInstance installs one for the running thread, and null removes it.
 * After a removal, instance() builds a fresh monitor with no listener for that thread. Iteration
 * walks a bit set through this monitor and reports progress every 65536 elements.
 */
package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.BitSetView;

import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/**
 * Progress of the running ProgressTask: a message, and a percentage or an indeterminate state.
 * Code that runs inside a task finds its monitor with instance(); elsewhere instance() gives a
 * monitor that nobody shows.
 */
public final class ProgressMonitor {
    /**
     * withInitial builds a monitor with no listener the first time a thread asks, and again after
     * remove(). Updates to such a monitor reach no view.
     */
    private static final ThreadLocal<ProgressMonitor> current = ThreadLocal.withInitial(() -> new ProgressMonitor(null));

    @Nullable
    private final Consumer<ProgressMonitor> onChange;
    @NotNull
    private final CancelToken cancelToken = new CancelToken();
    @NotNull
    private volatile String text = "";
    private volatile int percent;
    private volatile boolean indeterminate;

    ProgressMonitor(@Nullable Consumer<ProgressMonitor> onChange) {
        this.onChange = onChange;
    }

    @NotNull
    public static ProgressMonitor instance() {
        return current.get();
    }

    static void setInstance(@Nullable ProgressMonitor monitor) {
        if (monitor != null) {
            current.set(monitor);
        } else {
            // remove() is used rather than set(null), so instance() never returns null. The next
            // call builds a new monitor that nothing shows.
            current.remove();
        }
    }

    public void setText(@NotNull String text) {
        this.text = text;
        changed();
    }

    /**
     * The percentage done, 0 to 100.
     */
    public void setProgress(int percent) {
        this.percent = percent;
        changed();
    }

    /**
     * Multiplies in long before dividing, so current * 100 cannot overflow int. For example, 3 of
     * 8 gives 300 / 8 = 37. A total of 0 or less gives 0.
     */
    public void setProgress(int current, int total) {
        setProgress(total > 0 ? (int) (current * 100L / total) : 0);
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        changed();
    }

    /**
     * Starts the next stage of the work, from 0 percent.
     */
    public void nextStage() {
        setProgress(0);
    }

    /**
     * The work is done: 100 percent.
     */
    public void finish() {
        // Set without its own notification, because setProgress below queues one listener call
        // that reads both fields.
        indeterminate = false;
        setProgress(100);
    }

    @NotNull
    public CancelToken getCancelToken() {
        return cancelToken;
    }

    @NotNull
    public String getText() {
        return text;
    }

    public int getProgress() {
        return percent;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    private void changed() {
        if (onChange != null) {
            // Queues one runnable per change. The listener reads the fields when it runs, so it
            // shows the latest values rather than those at the time of this call.
            SwingUtilities.invokeLater(() -> onChange.accept(this));
        }
    }

    public static final class CancelToken {
        private volatile boolean cancelled;

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Walks the set, showing how far the walk has come.
     */
    @NotNull
    public Iteration iterate(@NotNull BitSetView<?> set) {
        return new Iteration(set);
    }

    /**
     * An inner class, so next() reports through the enclosing monitor's setProgress.
     */
    public final class Iteration {
        @NotNull
        private final BitSetIterator iterator;
        private final int total;
        private int done;

        private Iteration(@NotNull BitSetView<?> set) {
            iterator = set.iterator();
            total = set.count();
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public int next() {
            // Reports only when done reaches a multiple of 65536, so a long walk does not flood
            // the event queue. With total 200000, the 65536th element reports 6553600 / 200000 =
            // 32 percent.
            if ((++done & 0xffff) == 0) setProgress((int) (done * 100L / total));
            return iterator.next();
        }
    }
}
