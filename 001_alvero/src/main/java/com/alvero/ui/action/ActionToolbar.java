package com.alvero.ui.action;

import com.alvero.annotations.NotNull;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextRegistry;

import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * A row (or column) of buttons for a group's actions: LEFT-aligned items first, the rest at the
 * far end. An ActionHost item pops up its component under its button. While shown, the items are
 * updated twice a second.
 */
public final class ActionToolbar extends JPanel {
    @NotNull
    private final ActionGroup group;
    @NotNull
    private final Timer updateTimer = new Timer(500, e -> updateItems());

    /**
     * @param orientation SwingConstants.HORIZONTAL or VERTICAL
     */
    public ActionToolbar(@NotNull ActionGroup group, int orientation) {
        this.group = group;
        boolean horizontal = orientation == SwingConstants.HORIZONTAL;
        setLayout(new BoxLayout(this, horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
        for (ActionItem.Alignment alignment : ActionItem.Alignment.values()) {
            if (alignment == ActionItem.Alignment.RIGHT) {
                add(horizontal ? Box.createHorizontalGlue() : Box.createVerticalGlue());
            }
            for (ActionItem item : group.getItems()) {
                if (item.getAlignment() == alignment) {
                    add(createButton(item));
                }
            }
        }
    }

    @NotNull
    private static AbstractButton createButton(@NotNull ActionItem item) {
        AbstractButton button = item instanceof ActionHost ? new JToggleButton() : new JButton(item);
        if (item instanceof ActionHost host) {
            button.setIcon(item.getIcon());
            button.setToolTipText(item.getTitle());
            button.addActionListener(e -> {
                JPopupMenu popup = new JPopupMenu();
                popup.add(host.getComponent());
                popup.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
                    public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent event) {
                    }

                    public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent event) {
                        button.setSelected(false);
                    }

                    public void popupMenuCanceled(javax.swing.event.PopupMenuEvent event) {
                    }
                });
                popup.show(button, 0, button.getHeight());
            });
            item.addPropertyChangeListener(e -> {
                button.setIcon(item.getIcon());
                button.setEnabled(item.isEnabled());
            });
        } else if (item.getIcon() != null) {
            button.setHideActionText(true);
        }
        Dimension size = item.getPreferredSize();
        if (size != null) {
            button.setPreferredSize(size);
            button.setMaximumSize(size);
        }
        button.setFocusable(false);
        return button;
    }

    private void updateItems() {
        if (!isShowing()) {
            return;
        }
        ComponentContext context = ContextRegistry.createContext(this);
        for (ActionItem item : group.getItems()) {
            item.update(context);
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        updateTimer.start();
    }

    @Override
    public void removeNotify() {
        updateTimer.stop();
        super.removeNotify();
    }
}
