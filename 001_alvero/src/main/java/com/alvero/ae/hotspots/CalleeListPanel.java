/*
 * Shows a detail tab whose content is an asynchronous view over a CalleeListModel, fed by a stream
 * of states. createView builds the model from the stored resources, app model and selection, then
 * binds the view to stateSubject and pushes a first state. publishSelection pushes a new state
 * each time it is called with a context. Both run on the event dispatch thread.
 */
package com.alvero.ae.hotspots;

import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.base.UiThread;
import com.alvero.method.AppModel;
import com.alvero.method.ProfilingSession;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.rx.Disposables;
import com.alvero.method.FrameNode;
import com.alvero.ui.context.ContextQueries;
import com.alvero.ae.calltree.MarkerRegistry;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.tabs.DetailTab;
import com.alvero.ui.async.component.AsyncView;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import javax.swing.JComponent;

public final class CalleeListPanel extends DetailTab {
    /**
     * Read only in createView, so a selection set after a view is built does not reach that view's
     * model.
     */
    @Nullable
    private ObjectBitSet selection;
    @NotNull
    private final AppResources calleeSource;
    @NotNull
    private final AppModel callContext;
    @NotNull
    private final BehaviorSubject<CalleeListModel.State> stateSubject = BehaviorSubject.create();

    @NotNull
    public CalleeListPanel setSelection(@Nullable ObjectBitSet selection) {
        this.selection = selection;
        return this;
    }

    public CalleeListPanel(@NotNull AppResources calleeSource, @NotNull AppModel callContext) {
        super("Callee list");
        setDescription("Methods that are directly or indirectly called from the method selected above");
        this.calleeSource = calleeSource;
        this.callContext = callContext;
    }

    @Override
    @NotNull
    public String getEmptyMessage() {
        return "No method is selected";
    }

    @Override
    public boolean isAlwaysVisible() {
        return true;
    }

    /**
     * publishSelection relies on this key being present when it calls requireData for the
     * profiling session.
     */
    @Override
    public boolean isApplicable(@NotNull ComponentContext vctx) {
        return vctx.hasData(ContextKeys.profilingSessionKey);
    }

    @NotNull
    @Override
    @UiThread
    public JComponent createView(@NotNull ComponentContext vctx) {
        Assertions.checkEdt();

        CalleeListModel model = CalleeListModel.create(calleeSource, callContext).withSelection(selection);
        AsyncView.ModelView<CalleeListModel.State> component = AsyncView.wrap(model);
        // The binding is registered as a disposable of the model, so its lifetime is tied to the
        // model's disposables.
        model.addDisposable(Disposables.bind(stateSubject, component));
        // Publishing right away gives the new view a state without waiting for the next call from
        // the context.
        publishSelection(vctx);

        return component;
    }

    @Override
    @UiThread
    public void publishSelection(@NotNull ComponentContext vctx) {
        Assertions.checkEdt();

        ProfilingSession snapshot = vctx.requireData(ContextKeys.profilingSessionKey);
        JComponent component = vctx.getComponent();
        MarkerRegistry registry = MarkerRegistry.KEY.get(component);
        // Read with getData rather than requireData, so the state can be built when no frame node
        // is in the context, the case the empty message speaks of.
        FrameNode selection = vctx.getData(ContextKeys.frameNodeKey);
        CalleeListModel.State state = new CalleeListModel.State(snapshot, ContextQueries.getTrackingMode(vctx), registry, selection);

        stateSubject.onNext(state);
    }
}
