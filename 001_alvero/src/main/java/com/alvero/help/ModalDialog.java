package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.overlay.OverlayHost;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Content of a modal panel of the overlay.PopupStack. Closing it ends the show call with the
 * result; cancelling closes it with CANCELLED.
 */
public abstract class ModalDialog extends JPanel {
    public static final int CANCELLED = -1;

    @Nullable
    private OverlayHost host;
    private int result = CANCELLED;
    @Nullable
    private JComponent focusComponent;

    protected ModalDialog() {
        super(new BorderLayout());
        setFocusCycleRoot(true);
    }

    public boolean isCancelable() {
        return true;
    }

    public void cancel() {
        closeWithResult(CANCELLED);
    }

    /**
     * Called with the host when the dialog is shown and with null when it is hidden.
     */
    public void attach(@Nullable OverlayHost host) {
        this.host = host;
        if (host != null) {
            result = CANCELLED;
            SwingUtilities.invokeLater(() -> {
                Component target = focusComponent != null ? focusComponent : getFocusTraversalPolicy().getDefaultComponent(this);
                if (target != null) {
                    ComponentUtils.requestFocus(target);
                }
            });
        }
    }

    public int getResult() {
        return result;
    }

    public void closeWithResult(int result) {
        this.result = result;
        OverlayHost shownIn = host;
        if (shownIn != null) {
            shownIn.getDialogService().hide(this);
        }
    }

    /**
     * The component that has the focus when the dialog shows; without one, the first that can
     * have it.
     */
    public void setFocusComponent(@Nullable JComponent focusComponent) {
        this.focusComponent = focusComponent;
    }
}
