/*
 * Opens a Threads tab for the current session tab and chooses the view by snapshot format when the
 * tab's view factory runs: HPROF models get a ThreadDumpPanel, and all others get a ThreadsPanel.
 * update enables the action whenever a session tab is present in the context. perform builds the
 * tab with createThreadsTab and attaches it to that tab's tab set.
 */
package com.alvero.actions;

import com.alvero.ui.action.ActionItem;
import com.alvero.ui.threads.ThreadsPanel;
import com.alvero.ui.threaddump.ThreadDumpPanel;
import com.alvero.app.AppResources;
import com.alvero.method.AppModel;
import com.alvero.ae.session.TabBuilder;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.annotations.NotNull;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;

import javax.swing.JComponent;

/**
 * Opens the Threads tab; HPROF snapshots get the thread dump view.
 */
public final class ThreadsAction extends ActionItem {
    @NotNull
    private final AppResources session;

    @NotNull
    public static TabBuilder<JComponent> createThreadsTab(
            @NotNull AppResources session,
            @NotNull AppModel model
    ) {
        return TabBuilder.create()
                .setTitle("Threads")
                .setIcon(session.getIcons().threadTabIcon)
                .setViewFactory(() -> model.isHprof()
                        ? ThreadDumpPanel.create(session, model)
                        : ThreadsPanel.create(session, model)
                );
    }

    public ThreadsAction(@NotNull AppResources session) {
        this.session = session;
        setTitle("Threads{T}");
        setIcon(this.session.getIcons().threadTabIcon);
    }

    @Override
    public void update(@NotNull ComponentContext context) {
        setEnabled(context.hasData(ContextKeys.tabKey));
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
        SessionStatusPanel tab = context.requireData(ContextKeys.tabKey);
        createThreadsTab(session, tab.getConfig()).attachTo(tab.getTabs());
    }
}
