package com.alvero.rx;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AppModel;
import com.alvero.method.ProfilingSession;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.awt.event.HierarchyListener;
import java.util.function.Consumer;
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
     * The model's sessions while the component is showing: the current one each time it is shown,
     * and every later one until it is hidden.
     */
    @NotNull
    public static Observable<ProfilingSession> sessionUpdates(@NotNull AppModel model, @NotNull JComponent component) {
        return whileShowing(model.observeSessions(), component);
    }

    /**
     * The source's items while the component is showing: a source that replays its latest item
     * gives it each time the component is shown.
     */
    @NotNull
    public static <T> Observable<T> whileShowing(@NotNull Observable<T> source, @NotNull JComponent component) {
        return Observable.<Boolean>create(emitter -> {
            HierarchyListener listener = e -> emitter.onNext(component.isShowing());
            component.addHierarchyListener(listener);
            emitter.setCancellable(() -> component.removeHierarchyListener(listener));
            emitter.onNext(component.isShowing());
        }).subscribeOn(Schedulers.edt())
          .distinctUntilChanged()
          .switchMap(showing -> showing ? source : Observable.<T>empty());
    }

    /**
     * Gives the component the source's items on the event dispatch thread while it is showing.
     */
    @NotNull
    public static <T, C extends JComponent & Consumer<? super T>> Disposable bind(@NotNull Observable<T> source, @NotNull C component) {
        return whileShowing(source, component).observeOn(Schedulers.edt()).subscribe(component::accept);
    }

    /**
     * The source's items delivered to the component on the event dispatch thread.
     */
    @NotNull
    public static <T> Observable<T> bindToComponent(@NotNull Observable<T> source, @NotNull JComponent component) {
        return source.observeOn(Schedulers.edt());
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
