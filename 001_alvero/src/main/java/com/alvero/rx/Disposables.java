package com.alvero.rx;

import com.alvero.annotations.Nullable;

import io.reactivex.rxjava3.disposables.Disposable;

public final class Disposables {
    /**
     * Disposes the subscription, if there is one.
     */
    public static void dispose(@Nullable Disposable disposable) {
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
