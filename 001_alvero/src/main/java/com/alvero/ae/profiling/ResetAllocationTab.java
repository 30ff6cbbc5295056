/*
 * Popup item that clears the allocation profiling data gathered so far while profiling goes on.
 * perform passes the session's resetAllocationProfiling method to the inherited runAction.
 * createPopup builds a fresh ResetAllocationPanel that shows the shared clear-data hint under a
 * title, with help for allocation profiling.
 */
package com.alvero.ae.profiling;

import com.alvero.help.SettingKeys;
import com.alvero.ui.InfoPanel;
import com.alvero.annotations.NotNull;
import com.alvero.ui.context.ComponentContext;

final class ResetAllocationTab extends AbstractPopupItem {
    public ResetAllocationTab(@NotNull ConnectPanel connectPanel) {
        super(connectPanel);
        if (connectPanel == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Shows the allocation-clear toolbar icon.
        setIcon(getIcons().toolbarAllocationsClearIcon);
    }

    @Override
    public void perform(@NotNull ComponentContext action) {
        if (action == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // The reset is passed as a method reference, so runAction controls when the session call
        // is made.
        runAction(session::resetAllocationProfiling);
    }

    @NotNull
    public ResetAllocationPanel createPanel() {
        return new ResetAllocationPanel(connectPanel);
    }

    /**
     * Returns a new panel on every call, so no state carries over from one popup to the next.
     */
    @Override
    @NotNull
    public ControlPanel createPopup() {
        ResetAllocationPanel panel = createPanel();
        if (panel == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return panel;
    }

    static final class ResetAllocationPanel extends ControlPanel {
        public ResetAllocationPanel(@NotNull ConnectPanel connectPanel) {
            super(connectPanel);
            if (connectPanel == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            InfoPanel hintComponent = new InfoPanel();
            LabeledComponent labeledComponent = new LabeledComponent(getSettings(), "Reset object allocation profiling", hintComponent, SettingKeys.ALLOCATION_PROFILING);
            // Uses the same CLEAR_DATA_HINT text as the other reset panels.
            hintComponent.addText(CLEAR_DATA_HINT);
            add(labeledComponent);
        }

        @Override
        protected void populate() {
        }
    }
}
