/*
 * Opens a Telemetry tab for the current session tab. The view factory chooses the content when it
 * runs. An HPROF snapshot or a Portable Heap Dump gets a message with help links saying telemetry
 * is unavailable. Any other snapshot gets a TelemetryPanel. update enables the action whenever the
 * context holds a session tab, and perform attaches the built tab to that tab's tab set.
 */
package com.alvero.actions;

import com.alvero.ui.action.ActionItem;
import com.alvero.ui.MessageBuilder;
import com.alvero.app.AppResources;
import com.alvero.method.AppModel;
import com.alvero.ae.session.TabBuilder;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ui.telemetry.TelemetryPanel;
import com.alvero.annotations.NotNull;
import com.alvero.help.HelpButtons;
import com.alvero.help.SettingKeys;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;

import javax.swing.JComponent;

/**
 * Opens the Telemetry tab; HPROF and Portable Heap Dump snapshots show a notice instead.
 */
public final class TelemetryAction extends ActionItem {
    @NotNull
    private final AppResources session;

    @NotNull
    public static TabBuilder<JComponent> createTelemetryTab(
            @NotNull AppResources session,
            @NotNull AppModel config
    ) {
        // The builder is typed as JComponent so both the message components and the panel fit the
        // same factory.
        return TabBuilder.create()
                .setTitle("Telemetry")
                .setIcon(session.getIcons().telemetryTabIcon)
                .setViewFactory(() -> {
                    // HPROF is checked first, so a model that reports both formats shows the HPROF
                    // message.
                    if (config.isHprof()) {
                        // Each message joins two help links around a plain-text phrase and becomes
                        // a single Swing component.
                        return new MessageBuilder()
                                .appendLink(HelpButtons.create(SettingKeys.TELEMETRY, null, "Telemetry"))
                                .appendText(" is not available in ")
                                .appendLink(HelpButtons.create(SettingKeys.ProbeKeys.HPROF, null, "HPROF snapshots"))
                                .toComponent();
                    }
                    if (config.isPortableHeapDump()) {
                        return new MessageBuilder()
                                .appendLink(HelpButtons.create(SettingKeys.TELEMETRY, null, "Telemetry"))
                                .appendText(" is not available in ")
                                .appendLink(HelpButtons.create(SettingKeys.ProbeKeys.PHD, null, "Portable Heap Dump"))
                                .toComponent();
                    }
                    // Only models in neither format reach the telemetry panel.
                    return TelemetryPanel.create(session, config, true);
                });
    }

    public TelemetryAction(@NotNull AppResources session) {
        this.session = session;
        setTitle("Telemetry{r}");
        setIcon(session.getIcons().telemetryTabIcon);
    }

    @Override
    public void update(@NotNull ComponentContext context) {
        setEnabled(context.hasData(ContextKeys.tabKey));
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
        SessionStatusPanel tab = context.requireData(ContextKeys.tabKey);
        createTelemetryTab(session, tab.getConfig()).attachTo(tab.getTabs());
    }
}
