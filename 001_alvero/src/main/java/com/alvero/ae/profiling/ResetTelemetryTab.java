/*
 * Popup item that clears telemetry data while the profiled application keeps running. perform
 * passes the session's resetTelemetry method to the inherited runAction. createPopup makes a new
 * ResetTelemetryPanel that shows the shared clear-data hint under the title with telemetry help.
 */
package com.alvero.ae.profiling;

import com.alvero.help.SettingKeys;
import com.alvero.ui.InfoPanel;
import com.alvero.annotations.NotNull;
import com.alvero.ui.context.ComponentContext;

final class ResetTelemetryTab extends AbstractPopupItem {
    public ResetTelemetryTab(@NotNull ConnectPanel connectPanel) {
        super(connectPanel);
        if (connectPanel == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Shows the telemetry-clear toolbar icon.
        setIcon(getIcons().toolbarTelemetryClearIcon);
    }

    @Override
    public void perform(@NotNull ComponentContext action) {
        if (action == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // The session call reaches the agent only through runAction, which gets it as a method
        // reference.
        runAction(session::resetTelemetry);
    }

    @NotNull
    public ResetTelemetryPanel createPanel() {
        return new ResetTelemetryPanel(connectPanel);
    }

    /**
     * No cached panel: each call constructs a new one.
     */
    @Override
    @NotNull
    public ControlPanel createPopup() {
        ResetTelemetryPanel panel = createPanel();
        if (panel == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return panel;
    }

    static final class ResetTelemetryPanel extends ControlPanel {
        public ResetTelemetryPanel(@NotNull ConnectPanel connectPanel) {
            super(connectPanel);
            if (connectPanel == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            InfoPanel hintComponent = new InfoPanel();
            // Links the help button to the telemetry topic.
            LabeledComponent labeledComponent = new LabeledComponent(getSettings(), "Reset telemetry", hintComponent, SettingKeys.TELEMETRY);
            hintComponent.addText(CLEAR_DATA_HINT);
            add(labeledComponent);
        }

        @Override
        protected void populate() {
        }
    }
}
