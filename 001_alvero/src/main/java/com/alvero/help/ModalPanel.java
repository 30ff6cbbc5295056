/*
 * Wraps one ModalDialog in a frame: a bold title row above an inner content panel, inside a line
 * border with a transparent margin around it. Besides building that frame, the panel only stores
 * placement data that callers set and read: a Placement mode, the panel it is placed against and a
 * point. Nothing here positions it.
 */
package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The frame of one modal dialog in the overlay: a title above the dialog, with a border. Placed
 * centered, relative to a point of another component, or off screen while it waits to appear.
 */
public final class ModalPanel extends JPanel {
    public enum Placement {CENTER, RELATIVE, OFF_SCREEN}

    private static final int MARGIN = 8;

    @Nullable
    private final ModalPanel relativeTo;
    @NotNull
    private final ModalDialog modal;
    @NotNull
    private Placement placement = Placement.CENTER;
    /**
     * Starts at the origin; setRelativePoint keeps the given object itself, so later changes to
     * that Point show up here too.
     */
    @NotNull
    private Point relativePoint = new Point();

    public ModalPanel(@Nullable ModalPanel relativeTo, @NotNull ModalDialog modal, @NotNull String title) {
        super(new BorderLayout());
        this.relativeTo = relativeTo;
        this.modal = modal;
        // The look and feel's separator colour draws the line inside the MARGIN-wide empty border;
        // gray is used where no such colour is defined.
        Color line = UIManager.getColor("Separator.foreground");
        setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN),
            BorderFactory.createLineBorder(line != null ? line : Color.GRAY)));
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(4, 10, 10, 10));
        content.add(modal, BorderLayout.CENTER);
        add(titleLabel, BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);
        // The outer panel stays transparent so the margin around the line shows what lies behind
        // it, while the title and content paint their own backgrounds.
        setOpaque(false);
        content.setOpaque(true);
        titleLabel.setOpaque(true);
    }

    @NotNull
    public ModalDialog getModal() {
        return modal;
    }

    @NotNull
    public Placement getPlacement() {
        return placement;
    }

    public void setPlacement(@NotNull Placement placement) {
        this.placement = placement;
    }

    /**
     * Returns the stored ModalPanel as a plain JComponent, or null when none was given.
     */
    @Nullable
    public JComponent getRelativeTo() {
        return relativeTo;
    }

    @NotNull
    public Point getRelativePoint() {
        return relativePoint;
    }

    public void setRelativePoint(@NotNull Point relativePoint) {
        this.relativePoint = relativePoint;
    }

    /**
     * The panel may stick out of its owner by this much.
     */
    public int getMargin() {
        return MARGIN;
    }
}
