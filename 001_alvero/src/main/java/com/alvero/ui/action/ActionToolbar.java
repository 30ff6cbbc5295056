/*
 * Builds one button per item of an ActionGroup and lays them out along a BoxLayout axis in two
 * passes over the Alignment values: first the LEFT items, then a glue, then the RIGHT items, each
 * pass in group order. A Swing Timer runs only between addNotify and removeNotify. Each tick calls
 * update on every item with the toolbar's context, so the enabled and selected states follow the
 * focus. Buttons of ActionHost items get a HoverPopup, which shows the host's component below the
 * button and polls the pointer and the focus with a second timer until it hides.
 */
package com.alvero.ui.action;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextRegistry;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * A row (or column) of buttons for a group's actions: LEFT-aligned items first, the rest at the
 * far end. A button runs its action when pressed; the component of an ActionHost item pops up
 * under its button while the mouse is over either of them. While shown, the items are updated
 * twice a second.
 */
public final class ActionToolbar extends JPanel {
    @NotNull
    private final ActionGroup group;
    /**
     * A Swing Timer fires on the event dispatch thread, so updateItems and the update methods it
     * calls may touch Swing state.
     */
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
            // The glue is added just before the first RIGHT item and pushes all of them to the far
            // end; if there are no RIGHT items, it only fills the space after the LEFT ones.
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
        AbstractButton button = new JButton(item);
        if (item instanceof ActionHost host) {
            new HoverPopup(button, host);
        }
        // A button with an icon shows only the icon; the title stays the action's name.
        if (item.getIcon() != null) {
            button.setHideActionText(true);
        }
        Dimension size = item.getPreferredSize();
        if (size != null) {
            button.setPreferredSize(size);
            // Setting the maximum size as well stops BoxLayout from stretching the button past the
            // given size.
            button.setMaximumSize(size);
        }
        // The button takes no focus, so pressing it leaves the focus, and with it the context the
        // action reads, on the component the user was working in.
        button.setFocusable(false);
        return button;
    }

    private void updateItems() {
        // Updates are skipped while the toolbar is not on screen.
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
        // Starting the timer here and stopping it in removeNotify ties the polling to the toolbar
        // being in a displayable hierarchy, so a removed toolbar does not keep updating its items.
        updateTimer.start();
    }

    @Override
    public void removeNotify() {
        updateTimer.stop();
        super.removeNotify();
    }

    /**
     * The popup of an ActionHost item: shown when the mouse enters the button, hidden when the
     * mouse has left both the button and the popup while no menu of the popup is open, when the
     * focus moves elsewhere (to a dialog the popup opened), or when the button is pressed.
     */
    static final class HoverPopup {
        @NotNull
        private final AbstractButton button;
        @NotNull
        private final ActionHost host;
        @NotNull
        private final Timer leaveCheck = new Timer(300, e -> hideIfLeft());
        @Nullable
        private Popup popup;
        @Nullable
        private JComponent content;
        @Nullable
        private Component focusAtShow;

        HoverPopup(@NotNull AbstractButton button, @NotNull ActionHost host) {
            this.button = button;
            this.host = host;
            button.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    show();
                }
            });
            button.addActionListener(e -> hide());
        }

        void show() {
            // Returning early when a popup is already shown keeps repeated mouseEntered events
            // from stacking popups.
            if (popup != null || !button.isShowing() || !button.isEnabled()) {
                return;
            }
            JComponent shown = host.getComponent();
            // Each show asks the host for its component again and sets a line border on it.
            shown.setBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow")));
            Point at = button.getLocationOnScreen();
            // The popup is placed at the button's bottom-left corner, in screen coordinates.
            popup = PopupFactory.getSharedInstance().getPopup(button, shown, at.x, at.y + button.getHeight());
            content = shown;
            // The focus owner at this moment is remembered, so hideIfLeft can tell a later focus
            // change from the focus that was already there.
            focusAtShow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            popup.show();
            leaveCheck.start();
        }

        void hide() {
            leaveCheck.stop();
            if (popup != null) {
                popup.hide();
                // Clearing popup lets the next mouse entry show the popup again.
                popup = null;
                content = null;
            }
        }

        private void hideIfLeft() {
            PointerInfo pointer = MouseInfo.getPointerInfo();
            // If there is no pointer information, or the button has left the screen, the popup
            // closes at once.
            if (pointer == null || !button.isShowing()) {
                hide();
                return;
            }
            Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            // Focus that moves outside the popup hides it; focus that stays inside the popup, or
            // is still the owner remembered at show, does not.
            if (focus != null && focus != focusAtShow && content != null && !SwingUtilities.isDescendingFrom(focus, content)) {
                hide();
                return;
            }
            Point location = pointer.getLocation();
            // Any open menu counts as staying, so a menu opened from the popup, which lies outside
            // the popup's bounds, does not close it.
            boolean menuOpen = MenuSelectionManager.defaultManager().getSelectedPath().length > 0;
            if (!menuOpen && !contains(button, location) && (content == null || !contains(content, location))) {
                hide();
            }
        }

        private static boolean contains(@NotNull JComponent component, @NotNull Point screenLocation) {
            if (!component.isShowing()) {
                return false;
            }
            Point point = new Point(screenLocation);
            // The point is converted to the component's own coordinates, because contains expects
            // them.
            SwingUtilities.convertPointFromScreen(point, component);
            return component.contains(point);
        }
    }
}
