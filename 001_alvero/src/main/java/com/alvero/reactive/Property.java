/*
 * Wraps an RxJava BehaviorSubject so that a value can be read at once with get and watched with
 * observe, where each new subscriber first receives the current value.
 */
package com.alvero.reactive;

import com.alvero.annotations.NotNull;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * A value that can be observed: observers get the current value, then each new one.
 */
public final class Property<T> {
    @NotNull
    private final BehaviorSubject<T> value;

    private Property(@NotNull T initial) {
        value = BehaviorSubject.createDefault(initial);
    }

    @NotNull
    public static <T> Property<T> of(@NotNull T initial) {
        return new Property<>(initial);
    }

    @NotNull
    public T get() {
        return value.getValue();
    }

    public void set(@NotNull T newValue) {
        // Equal values are dropped, so observers see only changes: setting 5 twice in a row emits
        // once.
        if (!newValue.equals(value.getValue())) {
            value.onNext(newValue);
        }
    }

    @NotNull
    public Observable<T> observe() {
        return value;
    }
}
