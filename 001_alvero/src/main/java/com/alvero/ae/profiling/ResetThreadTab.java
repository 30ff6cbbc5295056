/*
 * Popup item that clears thread profiling data and continues profiling. perform routes the
 * session's resetThreadProfiling method through the inherited runAction. createPopup builds a
 * fresh ResetThreadPanel holding one labeled component with the clear-data hint and help on thread
 * profiling.
 */
package com.alvero.ae.profiling;

import com.alvero.help.SettingKeys;
import com.alvero.ui.InfoPanel;
import com.alvero.annotations.NotNull;
import com.alvero.ui.context.ComponentContext;

final class ResetThreadTab extends AbstractPopupItem {
    public ResetThreadTab(@NotNull ConnectPanel connectPanel) {
        super(connectPanel);
        if (connectPanel == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Shows the thread-clear toolbar icon.
        setIcon(getIcons().toolbarThreadClearIcon);
    }

    @Override
    public void perform(@NotNull ComponentContext action) {
        if (action == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Passes the reset as a method reference so runAction performs the session call.
        runAction(session::resetThreadProfiling);
    }

    @NotNull
    public ResetThreadPanel createPanel() {
        return new ResetThreadPanel(connectPanel);
    }

    /**
     * A new panel is built for each popup request.
     */
    @Override
    @NotNull
    public ControlPanel createPopup() {
        ResetThreadPanel panel = createPanel();
        if (panel == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return panel;
    }

    static final class ResetThreadPanel extends ControlPanel {
        public ResetThreadPanel(@NotNull ConnectPanel connectPanel) {
            super(connectPanel);
            if (connectPanel == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            InfoPanel hintComponent = new InfoPanel();
            // The thread profiling topic drives the help button next to the title.
            LabeledComponent labeledComponent = new LabeledComponent(getSettings(), "Reset thread profiling", hintComponent, SettingKeys.THREAD_PROFILING);
            hintComponent.addText(CLEAR_DATA_HINT);
            add(labeledComponent);
        }

        @Override
        protected void populate() {
        }
    }
}
