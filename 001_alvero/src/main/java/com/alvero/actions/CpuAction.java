/*
 * Opens the CPU call-tree view as a tab and builds the tab builders for the normal and the what-if
 * variant. Views are made by each builder's factory rather than up front. The what-if factory also
 * registers the what-if session on every view it creates, so context lookups inside that view see
 * it.
 */
package com.alvero.actions;

import com.alvero.app.AppResources;
import com.alvero.annotations.NotNull;
import com.alvero.help.CpuView;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.method.AppModel;
import com.alvero.method.ProfilingSession;

/**
 * Opens CPU call tree.
 *
 */
public final class CpuAction extends ActionItem {

    @NotNull
    private final AppResources session;

    /**
     * Regular CPU tab; the view gets a null what-if session.
     */
    @NotNull
    public static com.alvero.ae.session.TabBuilder<CpuView> cpuBackTraces(@NotNull AppResources session, @NotNull AppModel appModel) {
        return com.alvero.ae.session.TabBuilder.<CpuView>create()
                .setTitle("CPU")
                .setIcon(session.getIcons().cpuTabIcon)
                .setViewFactory(() ->
                        new CpuView(session, appModel, null)
                );
    }

    @NotNull
    public static com.alvero.ae.session.TabBuilder<CpuView> cpuWhatIfBackTraces(
            @NotNull AppResources session,
            @NotNull AppModel appModel,
            @NotNull ProfilingSession model
    ) {
        // The same tab as cpuBackTraces, but titled "CPU (What-If)", highlighted and bound to the
        // given session.
        return com.alvero.ae.session.TabBuilder
                .<CpuView>create()
                .setTitle("CPU (What-If)")
                .setIcon(session.getIcons().cpuTabIcon)
                .setHighlighted(true)
                .setViewFactory(() -> {
                            CpuView callTree =
                                    new CpuView(session, appModel, model);
                            // Each created view registers WHAT_IF, so context queries in it see
                            // the what-if session.
                            ContextRegistry.putSupplier(callTree, ContextKeys.WHAT_IF, () -> model);
                            return callTree;
                        }
                );
    }

    public CpuAction(@NotNull AppResources session) {
        this.session = session;

        setTitle("CPU{C}");

        setIcon(session.getIcons().cpuTabIcon);
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
        SessionStatusPanel status = context.requireData(ContextKeys.tabKey);
        // A fresh builder is attached to the current tab set on each call.
        cpuBackTraces(session, status.getConfig()).attachTo(status.getTabs());
    }

    @Override
    public void update(@NotNull ComponentContext context) {
        // Enabled whenever the context has a session tab.
        setEnabled(context.hasData(ContextKeys.tabKey));
    }
}
