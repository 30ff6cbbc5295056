/*
 * Opens a Summary tab for the session tab found in the component context. The static
 * createSummaryTab returns a TabBuilder with title, icon and a view factory. perform attaches that
 * builder to the session tab's tab set. update enables the action whenever the context carries a
 * tab.
 */
package com.alvero.actions;

import com.alvero.ui.action.ActionItem;
import com.alvero.app.AppResources;
import com.alvero.method.AppModel;
import com.alvero.ae.session.TabBuilder;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ui.summary.SummaryPanel;
import com.alvero.annotations.NotNull;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.rx.Disposables;

/**
 * Opens the Summary tab of the current session.
 */
public final class SummaryAction extends ActionItem {
    @NotNull
    private final AppResources session;

    @NotNull
    public static TabBuilder<SummaryPanel> createSummaryTab(
            @NotNull AppResources resources,
            @NotNull AppModel model
    ) {
        return TabBuilder.<SummaryPanel>create()
                .setTitle("Summary")
                .setIcon(resources.getIcons().summaryTabIcon)
                .setViewFactory(() -> Disposables.create(model, observer -> new SummaryPanel(resources, model, observer)));
    }

    public SummaryAction(@NotNull AppResources session) {
        this.session = session;
        setTitle("Summary{S}");
        setIcon(session.getIcons().summaryTabIcon);
    }

    @Override
    public void update(@NotNull ComponentContext context) {
        // Only the presence of a session tab matters; perform then reads it with requireData.
        setEnabled(context.hasData(ContextKeys.tabKey));
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
        SessionStatusPanel tab = context.requireData(ContextKeys.tabKey);
        // The tab uses the model of the session tab that was active when the action ran.
        createSummaryTab(session, tab.getConfig()).attachTo(tab.getTabs());
    }
}
