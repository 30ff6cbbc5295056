/*
 * Popup item that clears monitor profiling data while profiling keeps running. perform forwards
 * the session's resetMonitorProfiling method to the inherited runAction. createPopup returns a new
 * ResetMonitorPanel with one labeled hint. Unlike the other reset panels, it takes its help topic
 * from the probe keys group.
 */
package com.alvero.ae.profiling;

import com.alvero.help.SettingKeys;
import com.alvero.ui.InfoPanel;
import com.alvero.annotations.NotNull;
import com.alvero.ui.context.ComponentContext;

final class ResetMonitorTab extends AbstractPopupItem {
    public ResetMonitorTab(@NotNull ConnectPanel connectPanel) {
        super(connectPanel);
        if (connectPanel == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Shows the monitor-clear toolbar icon.
        setIcon(getIcons().toolbarMonitorClearIcon);
    }

    @Override
    public void perform(@NotNull ComponentContext action) {
        if (action == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Hands the session reset to runAction as a method reference instead of calling it
        // directly.
        runAction(session::resetMonitorProfiling);
    }

    @NotNull
    public ResetMonitorPanel createPanel() {
        return new ResetMonitorPanel(connectPanel);
    }

    /**
     * Each popup gets its own newly built panel.
     */
    @Override
    @NotNull
    public ControlPanel createPopup() {
        ResetMonitorPanel panel = createPanel();
        if (panel == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return panel;
    }

    static final class ResetMonitorPanel extends ControlPanel {
        public ResetMonitorPanel(@NotNull ConnectPanel connectPanel) {
            super(connectPanel);
            if (connectPanel == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            InfoPanel hintComponent = new InfoPanel();
            // The monitor help topic sits under SettingKeys.ProbeKeys rather than directly under
            // SettingKeys.
            LabeledComponent labeledComponent = new LabeledComponent(getSettings(), "Reset monitor profiling", hintComponent, SettingKeys.ProbeKeys.MONITOR_PROFILING);
            hintComponent.addText(CLEAR_DATA_HINT);
            add(labeledComponent);
        }

        @Override
        protected void populate() {
        }
    }
}
