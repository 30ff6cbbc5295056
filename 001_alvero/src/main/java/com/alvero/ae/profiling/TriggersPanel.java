/*
 * Dialog body with a scrollable text area for a triggers description. OK is accepted only when
 * Serialization.parseListeners can parse the text.
 */
package com.alvero.ae.profiling;

import com.alvero.annotations.NotNull;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.ComponentUtils;
import com.alvero.probes.triggers.Serialization;
import com.alvero.ui.DialogPanel;
import com.alvero.ui.layout.ScrollContainer;
import com.alvero.util.SnapshotException;

import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTextArea;

final class TriggersPanel extends DialogPanel {
    @NotNull
    private final JTextArea descriptionArea;

    public TriggersPanel() {
        JPanel placeholderPanel = new JPanel(new GridBagLayout());
        add(placeholderPanel, "Center");
        descriptionArea = ClipboardUtil.createTextArea(10, 50);
        add(new ScrollContainer(descriptionArea), "Center");
    }

    /**
     * Keeps the dialog open, with the place selected, while the text is not triggers.
     */
    @Override
    public void onOk() {
        try {
            // The parse result is discarded. The call serves only as a syntax check and is given
            // null as its second argument.
            Serialization.parseListeners(getTriggersDescription(), null);
        } catch (Serialization.SyntaxError e) {
            // Throwing here means super.onOk below never runs. The exception's callback focuses
            // the text area and moves the caret to the SyntaxError's offset.
            throw new SnapshotException(e.getMessage(), e, () -> {
                descriptionArea.requestFocusInWindow();
                descriptionArea.setCaretPosition(e.offset);
            });
        }
        super.onOk();
    }

    @NotNull
    public String getTriggersDescription() {
        return ComponentUtils.getText(descriptionArea);
    }
}
