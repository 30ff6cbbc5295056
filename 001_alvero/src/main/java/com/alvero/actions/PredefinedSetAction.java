/*
 * Lets the user pick a predefined set in a SetChooser and resolves it against the current tab's
 * heap snapshot inside a ProgressTask. The matching objects open as a new tab titled with the set
 * name. An empty result shows a message instead of a tab. update enables the action only when
 * ContextQueries.findTargetSet returns a snapshot.
 */
package com.alvero.actions;

import com.alvero.ui.action.ActionItem;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.model.heap.sets.PredefinedSet;
import com.alvero.help.ProgressTask;
import com.alvero.help.EventObjectsLink;
import com.alvero.ui.SetChooser;
import com.alvero.ui.SetStore;
import com.alvero.method.AppModel;
import com.alvero.filters.SetFilter;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextQueries;
import com.alvero.help.ActionUtils;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ResultHolder;

/**
 * Opens the objects of a predefined set chosen by the user.
 */
public final class PredefinedSetAction extends ActionItem {
    @NotNull
    private final SetStore setStore;
    @NotNull
    private final SetFilter setFilter;

    public PredefinedSetAction(@NotNull SetStore setStore, @NotNull SetFilter setFilter) {
        this.setStore = setStore;
        this.setFilter = setFilter;
        setTitle("Predefined Set...{P}");
        setDescription("View objects that belong to one of predefined sets");
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
        SessionStatusPanel tab = context.requireData(ContextKeys.tabKey);
        AppModel appModel = tab.getConfig();
        HeapSnapshot snapshot = appModel.getHeapSnapshot();
        SetChooser setChooser = new SetChooser(null, setFilter, this.setStore);
        // Cancelling the chooser ends the action before any lookup is done.
        if (!setChooser.show("Choose Set").isConfirmed()) return;

        PredefinedSet predefinedSet = setChooser.getSelectedSet();
        // A confirmed chooser is expected to have a selection; Assertions.fail covers the case
        // where it has none.
        if (predefinedSet == null) Assertions.fail();

        ResultHolder holder = new ResultHolder();
        // The snapshot is captured before the chooser opens, so the set is resolved against that
        // snapshot.
        new ProgressTask("Looking for Objects...", 0, l -> holder.set(predefinedSet.resolve(snapshot)));
        // The cast recovers the ObjectBitSet stored by the task.
        ObjectBitSet evt = (ObjectBitSet) holder.get();

        // An empty set produces a message and no tab.
        if (evt.isEmpty()) {
            MessageDialogs.showAbout("The set contains no objects");
            return;
        }

        String title = "Set: " + predefinedSet.getName();
        EventObjectsLink panel = new EventObjectsLink(tab.getSession(), appModel, evt, title);
        // ActionUtils.prepare runs on the context before the tab is added, the same order
        // ViewSelectedClassesAction uses.
        ActionUtils.prepare(context);
        tab.getTabs().addTab(title, panel);
    }

    @Override
    public void update(@NotNull ComponentContext context) {
        setEnabled(ContextQueries.findTargetSet(context) != null);
    }
}
