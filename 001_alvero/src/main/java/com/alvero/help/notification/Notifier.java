/*
 * Stacks notification panels in the popup layer of a layered pane, anchored to its bottom right
 * corner. show builds a panel from the notification's title, message and severity color, appends
 * it to the shown list and lays out every panel again. close removes a panel, from a click or a
 * one-shot timer, and lays out the rest. The shown list is the only record of what is on screen,
 * and its order decides the stacking.
 */
package com.alvero.help.notification;

import com.alvero.annotations.NotNull;
import com.alvero.ui.notification.Notification;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Shows notifications in the bottom right corner of a window, newest at the bottom. A click
 * closes one.
 */
public final class Notifier {
    /**
     * Pixels between panels, and between the stack and the pane's right and bottom edges.
     */
    private static final int GAP = 10;

    @NotNull
    private final JLayeredPane layeredPane;
    @NotNull
    private final ArrayList<JComponent> shown = new ArrayList<>();

    public Notifier(@NotNull JLayeredPane layeredPane) {
        this.layeredPane = layeredPane;
        // Laying out again on resize keeps the stack at the corner when the pane changes size.
        layeredPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                layoutShown();
            }
        });
    }

    public void show(@NotNull Notification notification) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(notification.getSeverity().background);
        panel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        StringBuilder html = new StringBuilder("<html>");
        if (notification.getTitle() != null) {
            html.append("<b>").append(notification.getTitle()).append("</b><br><br>");
        }
        html.append(notification.getMessage().replace("\n", "<br>")).append("</html>");
        panel.add(new JLabel(html.toString()), BorderLayout.CENTER);
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                close(panel);
            }
        });
        shown.add(panel);
        layeredPane.add(panel, JLayeredPane.POPUP_LAYER);
        layoutShown();
        // A duration of zero or less keeps the panel until it is clicked. Otherwise a
        // non-repeating Swing timer closes it after that many milliseconds.
        if (notification.getDuration() > 0) {
            Timer timer = new Timer(notification.getDuration(), e -> close(panel));
            timer.setRepeats(false);
            timer.start();
        }
    }

    private void close(@NotNull JComponent panel) {
        // remove returns false when the panel is already gone, so a click followed by the timer
        // firing closes it only once.
        if (shown.remove(panel)) {
            layeredPane.remove(panel);
            layoutShown();
        }
    }

    private void layoutShown() {
        // Walks from the newest panel upward, each one GAP above the last. In a 600-pixel pane, a
        // newest panel 40 high gets y 550 and an older one 50 high gets y 490.
        int bottom = layeredPane.getHeight() - GAP;
        for (int i = shown.size() - 1; i >= 0; i--) {
            JComponent panel = shown.get(i);
            Dimension size = panel.getPreferredSize();
            bottom -= size.height;
            panel.setBounds(layeredPane.getWidth() - GAP - size.width, bottom, size.width, size.height);
            bottom -= GAP;
        }
        layeredPane.repaint();
    }
}
