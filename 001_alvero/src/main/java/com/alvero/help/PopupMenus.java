package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.actions.GroupStyle;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextRegistry;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Context menus built from action groups, and the menus of the menu bar.
 */
public final class PopupMenus {
    private static final String LOCATION_KEY = "PopupMenus.location";

    /**
     * Shows the group as the component's context menu. The point the menu was asked for is
     * available through locationOf while its actions run.
     */
    public static void install(@NotNull JComponent component, @NotNull ActionGroup group) {
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showIfTrigger(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showIfTrigger(e);
            }

            private void showIfTrigger(@NotNull MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                component.putClientProperty(LOCATION_KEY, e.getPoint());
                JPopupMenu menu = new JPopupMenu();
                populate(menu, group, ContextRegistry.createContext(component));
                if (menu.getComponentCount() > 0) {
                    menu.show(component, e.getX(), e.getY());
                }
            }
        });
        bindShortcuts(component, group);
    }

    /**
     * The shortcuts of the group's items, inline groups' too, run them while the component or a
     * child of it has the focus; each item refreshes its state from the context before it runs.
     */
    private static void bindShortcuts(@NotNull JComponent component, @NotNull ActionGroup group) {
        for (ActionItem item : group.getItems()) {
            if (item instanceof ActionGroup nested) {
                if (nested.getStyle() == GroupStyle.INLINE) {
                    bindShortcuts(component, nested);
                }
            } else if (item.getValue(ActionItem.ACCELERATOR_KEY) instanceof KeyStroke shortcut) {
                component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(shortcut, item);
                component.getActionMap().put(item, new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        item.actionPerformed(new ActionEvent(component, e.getID(), e.getActionCommand()));
                    }
                });
            }
        }
    }

    /**
     * Where the component's last context menu was asked for, in the component's coordinates.
     */
    @Nullable
    public static Point locationOf(@NotNull JComponent component) {
        return (Point) component.getClientProperty(LOCATION_KEY);
    }

    /**
     * A menu for a POPUP group, filled from the group at once, so that its shortcuts work before it
     * is first opened, and again each time it opens.
     */
    @NotNull
    public static JMenu createMenu(@NotNull ActionGroup group) {
        JMenu menu = new JMenu(group);
        populate(menu.getPopupMenu(), group, ContextRegistry.createContext(menu));
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                menu.removeAll();
                populate(menu.getPopupMenu(), group, ContextRegistry.createContext(menu));
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        return menu;
    }

    /**
     * Adds the group's items after updating each from the context. INLINE groups are added in
     * place, POPUP groups as submenus.
     */
    public static void populate(@NotNull JPopupMenu menu, @NotNull ActionGroup group, @NotNull ComponentContext context) {
        group.update(context);
        for (ActionItem item : group.getItems()) {
            item.update(context);
            if (item instanceof ActionGroup.Separator) {
                if (menu.getComponentCount() > 0) {
                    menu.addSeparator();
                }
                if (!item.getTitle().isEmpty()) {
                    menu.add(new JLabel(item.getTitle()));
                }
            } else if (item instanceof ActionGroup nested && nested.getStyle() == GroupStyle.INLINE) {
                populate(menu, nested, context);
            } else if (item instanceof ActionGroup nested) {
                JMenu submenu = new JMenu(nested);
                populate(submenu.getPopupMenu(), nested, context);
                menu.add(submenu);
            } else if (item.getKind() == ActionItem.Kind.RADIO) {
                menu.add(new JRadioButtonMenuItem(item));
            } else if (item.getValue(ActionItem.SELECTED_KEY) != null) {
                menu.add(new JCheckBoxMenuItem(item));
            } else {
                menu.add(new JMenuItem(item));
            }
        }
    }
}
