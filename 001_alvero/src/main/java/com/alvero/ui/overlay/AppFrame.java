/*
 * A frame whose layered pane is a GlassPane and whose content pane is an AppContentPane. It owns a
 * PopupStack that is installed in the constructor and uninstalled in dispose. When no component
 * has the focus, fallbackFocus returns the content pane's focus target.
 */
package com.alvero.ui.overlay;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.ModalPanel;
import com.alvero.overlay.GlassPane;
import com.alvero.overlay.OverlayHost;
import com.alvero.overlay.PopupStack;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;

/**
 * A frame that shows modal dialogs inside itself, through its PopupStack.
 */
public class AppFrame extends JFrame implements OverlayHost {
    @NotNull
    private final AppContentPane appContentPane = new AppContentPane();
    @NotNull
    private final GlassPane glassPane = new GlassPane();
    /**
     * Declared after glassPane, so that field is already set when the stack receives this frame.
     */
    @NotNull
    private final PopupStack dialogService = new PopupStack(this);

    public AppFrame(@NotNull String title) {
        super(title);
        // Replaced before install runs, so the stack is installed on a frame that already uses the
        // GlassPane.
        getRootPane().setLayeredPane(glassPane);
        setContentPane(appContentPane);
        dialogService.install();
    }

    @NotNull
    public AppContentPane getAppContentPane() {
        return appContentPane;
    }

    @NotNull
    @Override
    public GlassPane glassPane() {
        return glassPane;
    }

    @Nullable
    @Override
    public JComponent fallbackFocus() {
        return appContentPane.getFocusTarget();
    }

    @NotNull
    @Override
    public PopupStack getDialogService() {
        return dialogService;
    }

    /**
     * Closes the dialogs that are still shown, so that their show calls return.
     */
    @Override
    public void dispose() {
        // Only ModalPanel components in the modal layer are hidden. This happens before the stack
        // is uninstalled and the frame is disposed.
        for (Component layer : glassPane.getComponentsInLayer(JLayeredPane.MODAL_LAYER)) {
            if (layer instanceof ModalPanel panel) {
                dialogService.hide(panel.getModal());
            }
        }
        dialogService.uninstall();
        super.dispose();
    }
}
