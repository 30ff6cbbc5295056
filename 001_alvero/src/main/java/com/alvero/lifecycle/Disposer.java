/*
 * Runs the added clean-ups in the reverse order of adding, then clears the list, so a second
 * dispose runs nothing.
 */
package com.alvero.lifecycle;

import com.alvero.annotations.NotNull;

import java.util.ArrayList;

/**
 * Runs the added clean-ups, newest first, when the program ends.
 */
public final class Disposer {
    @NotNull
    private final ArrayList<Runnable> disposables = new ArrayList<>();

    public void add(@NotNull Runnable disposable) {
        disposables.add(disposable);
    }

    public void dispose() {
        for (int i = disposables.size() - 1; i >= 0; i--) {
            disposables.get(i).run();
        }
        disposables.clear();
    }
}
