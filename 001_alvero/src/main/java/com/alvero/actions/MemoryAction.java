/*
 * Opens a Memory tab for the current session panel. perform passes the panel's model and live view
 * to createMemoryView and attaches the builder to the panel's tabs. When built, the view is an
 * EventObjectsLink in telemetry mode: for LIVE models it is driven by the live view, and otherwise
 * by the snapshot's full object set.
 */
package com.alvero.actions;

import com.alvero.app.AppResources;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AppModel;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.help.EventObjectsLink;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.common.control.ProfilerControl;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ae.session.TabBuilder;

public final class MemoryAction extends ActionItem {
    @NotNull
    private final AppResources context;

    @NotNull
    public static TabBuilder<EventObjectsLink> createMemoryView(@NotNull AppResources context, @NotNull AppModel model, @Nullable ProfilerControl liveView) {
        return TabBuilder.<EventObjectsLink>create().setTitle("Memory").setIcon(context.getIcons().memoryTabIcon).setViewFactory(() -> {
            // LIVE models get no object set and an empty description; the panel's live view, which
            // may be null, is handed to the link instead.
            if (model.getMode() == AppModel.Mode.LIVE) {
                return new EventObjectsLink(context, model, null, null, "", liveView, EventObjectsLink.Mode.SELECT_TELEMETRY);
            } else {
                HeapSnapshot sn = model.findHeap();
                // With no heap snapshot, findHeap gives null and a null object set is passed along
                // with the description.
                ObjectBitSet allObjects = sn != null ? sn.getAllObjectsSet() : null;
                return new EventObjectsLink(context, model, allObjects, "All objects (reachable and unreachable)", EventObjectsLink.Mode.SELECT_TELEMETRY);
            }
        });
    }

    public MemoryAction(@NotNull AppResources context) {
        this.context = context;
        setTitle("Memory{M}");
        setIcon(this.context.getIcons().memoryTabIcon);
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
        SessionStatusPanel sessionStatusPanel = context.requireData(ContextKeys.tabKey);
        AppModel model = sessionStatusPanel.getConfig();
        // The live view is read from the panel on every run and forwarded even for non-live
        // models, where the factory ignores it.
        ProfilerControl liveView = sessionStatusPanel.getLiveView();
        createMemoryView(this.context, model, liveView).attachTo(sessionStatusPanel.getTabs());
    }

    @Override
    public void update(@NotNull ComponentContext context) {
        // Enabled whenever the context holds a session tab; the choice between live and snapshot
        // data happens when the view is built.
        setEnabled(context.hasData(ContextKeys.tabKey));
    }
}
