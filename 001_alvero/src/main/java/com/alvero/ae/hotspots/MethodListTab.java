/*
 * Detail tab that shows the methods behind the current tab-and-object selection. Selections are
 * pushed into a BehaviorSubject, which keeps the latest one. Each view built by createView gets
 * its model's source from that subject, wrapped by Disposables.whileShowing for the view, so a
 * newly subscribed model first receives the latest selection.
 */
package com.alvero.ae.hotspots;

import com.alvero.app.AppResources;
import com.alvero.annotations.NotNull;
import com.alvero.rx.Disposables;
import com.alvero.ui.async.component.AsyncView;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.tabs.DetailTab;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import javax.swing.JComponent;

public final class MethodListTab extends DetailTab {
    private final @NotNull AppResources snapshot;
    private final @NotNull BehaviorSubject<MethodListModel.Selection> selectionSubject = BehaviorSubject.create();

    public MethodListTab(@NotNull AppResources snapshot) {
        super("Method list");
        setDescription("Methods that allocated the objects selected above");
        this.snapshot = snapshot;
    }

    @Override public @NotNull String getEmptyMessage() {
        return "Nothing to show for the selection above";
    }

    @Override public boolean isApplicable(@NotNull ComponentContext context) {
        // Both the tab key and the object key must be present, because publishSelection reads
        // both.
        return context.hasData(ContextKeys.tabKey) && context.hasData(ContextKeys.objectKey);
    }

    @Override public boolean isAvailable() {
        return true;
    }

    @Override public @NotNull JComponent createView(@NotNull ComponentContext context) {
        MethodListModel model = new MethodListModel(snapshot);
        AsyncView view = AsyncView.wrap(model);

        model.setSource(Disposables.whileShowing(selectionSubject, view));
        // Publishing after the source is set sends the current context's selection to the new
        // model, and also to any earlier views still subscribed to the shared subject.
        publishSelection(context);

        return view;
    }

    @Override public void publishSelection(@NotNull ComponentContext context) {
        selectionSubject.onNext(new MethodListModel.Selection(
                context.getData(ContextKeys.tabKey),
                context.getData(ContextKeys.objectKey)
        ));
    }
}
