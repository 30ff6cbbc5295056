package com.alvero.overlay;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;

/**
 * A window that shows modal panels over its content.
 */
public interface OverlayHost {
    @NotNull
    JLayeredPane getLayeredPane();

    @Nullable
    JMenuBar getJMenuBar();

    /**
     * The layered pane, as the place where modal panels are added.
     */
    @NotNull
    GlassPane glassPane();

    /**
     * Gets the focus when the last modal panel closes and focus cannot go back where it was.
     */
    @Nullable
    JComponent fallbackFocus();

    @NotNull
    PopupStack getDialogService();
}
