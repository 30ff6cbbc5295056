package com.alvero.rx;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AppModel;
import com.alvero.method.ProfilingSession;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.function.Function;

import javax.swing.JComponent;

public final class Disposables {
    /**
     * Builds a view that follows the model's sessions; the view subscribes and disposes itself.
     */
    @NotNull
    public static <T extends JComponent> T create(@NotNull AppModel model, @NotNull Function<Observable<ProfilingSession>, T> viewFactory) {
        return viewFactory.apply(model.observeSessions());
    }

    /**
     * Disposes the subscription, if there is one.
     */
    public static void dispose(@Nullable Disposable disposable) {
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
