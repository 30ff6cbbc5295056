/*
 * Popup item that asks for an immediate data refresh from the profiled application, with a popup
 * panel that explains the action. perform calls refresh on the connect panel's profiler control.
 * createPopup builds a new RefreshPanel that holds a titled hint and a help link to the connect
 * topic.
 */
package com.alvero.ae.profiling;

import com.alvero.help.SettingKeys;
import com.alvero.ui.InfoPanel;
import com.alvero.annotations.NotNull;
import com.alvero.ui.context.ComponentContext;

final class RefreshTab extends AbstractPopupItem {
    public RefreshTab(@NotNull ConnectPanel connectPanel) {
        super(connectPanel);
        if (connectPanel == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // The toolbar refresh icon comes from the inherited icon lookup.
        setIcon(getIcons().toolbarRefreshIcon);
    }

    @Override
    public void perform(@NotNull ComponentContext action) {
        if (action == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Unlike the reset items, this calls the profiler control directly and does not go through
        // runAction.
        connectPanel.getProfilerControl().refresh();
    }

    @NotNull
    public RefreshPanel createPanel() {
        return new RefreshPanel(connectPanel);
    }

    /**
     * Each call builds a new panel; nothing is cached between popups.
     */
    @Override
    @NotNull
    public ControlPanel createPopup() {
        RefreshPanel panel = createPanel();
        if (panel == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return panel;
    }

    static final class RefreshPanel extends ControlPanel {
        public RefreshPanel(@NotNull ConnectPanel connectPanel) {
            super(connectPanel);
            if (connectPanel == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            // The hint text is added after the labeled component wraps the panel, so it fills in
            // the panel already placed there.
            InfoPanel hintComponent = new InfoPanel();
            LabeledComponent labeledComponent = new LabeledComponent(getSettings(), "Refresh", hintComponent, SettingKeys.CONNECT);
            hintComponent.addText("Immediately receive profiling data from the profiled application and update the views.");
            add(labeledComponent);
        }

        /**
         * Left empty because the panel is fully built in its constructor.
         */
        @Override
        protected void populate() {
        }
    }
}
