package com.alvero.overlay;

import com.alvero.annotations.NotNull;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

/**
 * The layered pane of an overlay host. Modal panels and their blockers go into its modal layer,
 * each above the ones added before.
 */
public final class GlassPane extends JLayeredPane {
    public void addLayer(@NotNull JComponent component) {
        add(component, JLayeredPane.MODAL_LAYER, 0);
    }
}
