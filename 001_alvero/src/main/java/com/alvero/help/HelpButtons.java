/*
 * Makes help links: borderless, unfocusable, link-colored buttons with a hand cursor that hand a
 * help topic to ActionRunner when clicked.
 */
package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.ActionRunner;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Links to help topics.
 */
public final class HelpButtons {
    /**
     * A link with the text (and icon) that opens the topic.
     */
    @NotNull
    public static JComponent create(@NotNull HelpTopic topic, @Nullable Icon icon, @NotNull String text) {
        JButton link = new JButton(text, icon);
        link.setBorder(BorderFactory.createEmptyBorder());
        link.setContentAreaFilled(false);
        link.setFocusable(false);
        link.setForeground(new Color(0x2A62B8));
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The tooltip shows the topic's URL, so the target address is visible on hover.
        link.setToolTipText(topic.getUrl());
        link.addActionListener(e -> ActionRunner.run(topic));
        return link;
    }
}
