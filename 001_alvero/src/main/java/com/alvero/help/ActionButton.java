package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.action.ActionItem;

import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A button that runs a listener or an action.
 */
public class ActionButton extends JButton {
    public ActionButton(@NotNull String text, @NotNull ActionListener listener) {
        this(text, null, listener);
    }

    public ActionButton(@NotNull String text, @Nullable String tooltip, @NotNull ActionListener listener) {
        super(text);
        setToolTipText(tooltip);
        addActionListener(listener);
    }

    /**
     * A button with the given text that runs the action and follows its enabled state.
     */
    @NotNull
    public static ActionButton create(@NotNull String text, @NotNull ActionItem action) {
        ActionButton button = new ActionButton(text, action);
        button.setEnabled(action.isEnabled());
        action.addPropertyChangeListener(e -> button.setEnabled(action.isEnabled()));
        return button;
    }
}
