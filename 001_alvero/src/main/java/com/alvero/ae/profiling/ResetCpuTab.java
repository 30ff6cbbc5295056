/*
 * Popup item that clears collected CPU profiling data without stopping profiling. perform hands
 * the session's resetCpuProfiling method to the inherited runAction. createPopup returns a new
 * ResetCpuPanel made of one labeled component: the title, the clear-data hint and a help button
 * for CPU profiling.
 */
package com.alvero.ae.profiling;

import com.alvero.help.SettingKeys;
import com.alvero.ui.InfoPanel;
import com.alvero.annotations.NotNull;
import com.alvero.ui.context.ComponentContext;

final class ResetCpuTab extends AbstractPopupItem {
    public ResetCpuTab(@NotNull ConnectPanel connectPanel) {
        super(connectPanel);
        if (connectPanel == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Shows the CPU-clear toolbar icon.
        setIcon(getIcons().toolbarCpuClearIcon);
    }

    @Override
    public void perform(@NotNull ComponentContext action) {
        if (action == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // A method reference defers the session call to runAction rather than making it here.
        runAction(session::resetCpuProfiling);
    }

    @NotNull
    public ResetCpuPanel createPanel() {
        return new ResetCpuPanel(connectPanel);
    }

    /**
     * A fresh panel per call; the caller owns the returned instance.
     */
    @Override
    @NotNull
    public ControlPanel createPopup() {
        ResetCpuPanel panel = createPanel();
        if (panel == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return panel;
    }

    static final class ResetCpuPanel extends ControlPanel {
        public ResetCpuPanel(@NotNull ConnectPanel connectPanel) {
            super(connectPanel);
            if (connectPanel == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            InfoPanel hintComponent = new InfoPanel();
            // The help topic ties the help button to the CPU profiling settings.
            LabeledComponent labeledComponent = new LabeledComponent(getSettings(), "Reset CPU profiling", hintComponent, SettingKeys.CPU_PROFILING);
            hintComponent.addText(CLEAR_DATA_HINT);
            add(labeledComponent);
        }

        @Override
        protected void populate() {
        }
    }
}
