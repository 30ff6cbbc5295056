/*
 * Toggles telemetry collection for the session. perform sends off when telemetry is enabled and on
 * otherwise, and update shows the matching stop or start icon. The popup panel has no help text or
 * inputs, only a title that populate switches between start and stop.
 */
package com.alvero.ae.profiling;

import com.alvero.help.SettingKeys;
import com.alvero.help.IconRegistry;
import com.alvero.ui.context.ComponentContext;
import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.TelemetryMode;

final class TelemetryProfiling extends AbstractPopupItem {
    public TelemetryProfiling(@NotNull final ConnectPanel mce) {
        super(mce);
    }

    @Override
    public void perform(@NotNull final ComponentContext context) {
        final TelemetryMode mode;
        // Decided from the state at click time; nothing from the popup is read.
        if (connectPanel.getState().isTelemetryEnabled()) {
            mode = TelemetryMode.TELEMETRY_MODE_OFF;
        } else {
            mode = TelemetryMode.TELEMETRY_MODE_ON;
        }

        runAction(() -> session.setTelemetry(mode));
    }

    @Override
    public void update(@NotNull final ComponentContext context) {
        super.update(context);
        final IconRegistry registry = getIcons();
        if (connectPanel.getState().isTelemetryEnabled()) {
            setIcon(registry.toolbarTelemetryStopIcon);
        } else {
            setIcon(registry.toolbarTelemetryStartIcon);
        }
    }

    @NotNull
    public TelemetryPanel newPanel() {
        return new TelemetryPanel(connectPanel);
    }

    static final class TelemetryPanel extends ControlPanel {
        @NotNull
        private final LabeledComponent panel;

        public TelemetryPanel(@NotNull final ConnectPanel connectPanel) {
            super(connectPanel);
            // With a null help panel the labeled component gets no extra content; populate fills
            // in the empty title.
            panel = new LabeledComponent(getSettings(), "", null, SettingKeys.TELEMETRY);
            add(panel);
        }

        @Override
        protected void populate() {
            if (context.getState().isTelemetryEnabled()) {
                panel.setTitle("Stop telemetry");
            } else {
                panel.setTitle("Start telemetry");
            }
        }
    }

    @Override
    public @NotNull ControlPanel createPopup() {
        return newPanel();
    }
}
