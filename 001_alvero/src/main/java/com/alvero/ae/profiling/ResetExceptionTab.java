/*
 * Popup item that clears recorded exception profiling data and lets profiling continue. perform
 * gives the session's resetExceptionProfiling method to the inherited runAction. createPopup
 * builds a new ResetExceptionPanel whose single child is a labeled hint with help for exception
 * profiling.
 */
package com.alvero.ae.profiling;

import com.alvero.help.SettingKeys;
import com.alvero.ui.InfoPanel;
import com.alvero.annotations.NotNull;
import com.alvero.ui.context.ComponentContext;

final class ResetExceptionTab extends AbstractPopupItem {
    public ResetExceptionTab(@NotNull ConnectPanel connectPanel) {
        super(connectPanel);
        if (connectPanel == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Shows the exception-clear toolbar icon.
        setIcon(getIcons().toolbarExceptionClearIcon);
    }

    @Override
    public void perform(@NotNull ComponentContext action) {
        if (action == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // runAction receives the reset as a method reference and decides how and when it is
        // called.
        runAction(session::resetExceptionProfiling);
    }

    @NotNull
    public ResetExceptionPanel createPanel() {
        return new ResetExceptionPanel(connectPanel);
    }

    /**
     * Builds a separate panel for each popup rather than reusing one.
     */
    @Override
    @NotNull
    public ControlPanel createPopup() {
        ResetExceptionPanel panel = createPanel();
        if (panel == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return panel;
    }

    static final class ResetExceptionPanel extends ControlPanel {
        public ResetExceptionPanel(@NotNull ConnectPanel connectPanel) {
            super(connectPanel);
            if (connectPanel == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            InfoPanel hintComponent = new InfoPanel();
            // The panel's one labeled component carries the title, the hint and the exception
            // profiling help topic.
            LabeledComponent labeledComponent = new LabeledComponent(getSettings(), "Reset exception profiling", hintComponent, SettingKeys.EXCEPTION_PROFILING);
            hintComponent.addText(CLEAR_DATA_HINT);
            add(labeledComponent);
        }

        @Override
        protected void populate() {
        }
    }
}
