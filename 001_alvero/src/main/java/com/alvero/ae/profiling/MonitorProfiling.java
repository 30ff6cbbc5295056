/*
 * Toggles monitor profiling. perform requests the off mode when the state says monitor profiling
 * is running and the on mode otherwise. update picks the stop or start toolbar icon from the same
 * flag. The popup panel carries a one-line help text and only switches its title between start and
 * stop in populate.
 */
package com.alvero.ae.profiling;

import com.alvero.help.SettingKeys;
import com.alvero.help.IconRegistry;
import com.alvero.ui.InfoPanel;
import com.alvero.ui.context.ComponentContext;
import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.MonitorProfilingMode;

final class MonitorProfiling extends AbstractPopupItem {
    public MonitorProfiling(@NotNull final ConnectPanel mce) {
        super(mce);
    }

    @Override
    public void perform(@NotNull final ComponentContext context) {
        final MonitorProfilingMode mode;
        // Nothing is read from the popup; the decision rests on the current state alone.
        if (connectPanel.getState().isMonitorProfiling()) {
            mode = MonitorProfilingMode.MONITOR_MODE_OFF;
        } else {
            mode = MonitorProfilingMode.MONITOR_MODE_ON;
        }

        // The mode is final so the lambda can capture it; the request itself goes through
        // runAction.
        runAction(() -> session.setMonitorProfiling(mode));
    }

    @Override
    public void update(@NotNull final ComponentContext context) {
        super.update(context);
        final IconRegistry registry = getIcons();
        if (connectPanel.getState().isMonitorProfiling()) {
            setIcon(registry.toolbarMonitorStopIcon);
        } else {
            setIcon(registry.toolbarMonitorStartIcon);
        }
    }

    @NotNull
    public MonitorProfilingPanel newPanel() {
        return new MonitorProfilingPanel(connectPanel);
    }

    static final class MonitorProfilingPanel extends ControlPanel {
        @NotNull
        private final LabeledComponent panel;

        public MonitorProfilingPanel(@NotNull final ConnectPanel connectPanel) {
            super(connectPanel);
            final InfoPanel helpPanel = new InfoPanel();
            // The setting key here comes from the nested ProbeKeys group rather than directly from
            // SettingKeys.
            panel = new LabeledComponent(getSettings(), "", helpPanel, SettingKeys.ProbeKeys.MONITOR_PROFILING);
            helpPanel.addText("Find thread synchronization issues (waiting, blocking).");
            add(panel);
        }

        @Override
        protected void populate() {
            // Only the title changes, because this panel has no inputs to lock.
            if (context.getState().isMonitorProfiling()) {
                panel.setTitle("Stop monitor profiling");
            } else {
                panel.setTitle("Start monitor profiling");
            }
        }
    }

    @Override
    public @NotNull ControlPanel createPopup() {
        return newPanel();
    }
}
