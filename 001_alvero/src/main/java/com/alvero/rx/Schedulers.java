package com.alvero.rx;

import com.alvero.annotations.NotNull;

import io.reactivex.rxjava3.core.Scheduler;

import javax.swing.SwingUtilities;

/**
 * RxJava schedulers of the UI.
 */
public final class Schedulers {
    @NotNull
    private static final Scheduler edt = io.reactivex.rxjava3.schedulers.Schedulers.from(SwingUtilities::invokeLater);

    /**
     * Runs work on the event dispatch thread.
     */
    @NotNull
    public static Scheduler edt() {
        return edt;
    }
}
