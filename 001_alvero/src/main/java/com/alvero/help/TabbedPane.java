/*
 * A JTabbedPane whose tab row scrolls and where every inserted tab becomes the selected one.
 * Inserts go through the overridden insertTab, which JTabbedPane's own add methods and placeTab
 * both reach. A tab that isTabClosable accepts gets a header made of a label and a close button.
 * The label reads the tab's title, colour and icon from the pane each time it is painted.
 * isTabClosable accepts every index here; a subclass can narrow it.
 */
package com.alvero.help;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tabs that are selected when they are added. A closable tab has a close button.
 */
public class TabbedPane extends JTabbedPane {
    public TabbedPane() {
        setTabLayoutPolicy(SCROLL_TAB_LAYOUT);
    }

    /**
     * Adds the tab right after the selected one.
     */
    public void placeTab(@NotNull String title, @Nullable Icon icon, @NotNull JComponent component) {
        // With no tabs, getSelectedIndex is -1, so the first tab goes to index 0.
        insertTab(title, icon, component, null, getSelectedIndex() + 1);
    }

    public boolean isTabClosable(int index) {
        return true;
    }

    @Override
    public void insertTab(String title, Icon icon, Component component, String tip, int index) {
        super.insertTab(title, icon, component, tip, index);
        // Looks the index up again because super.insertTab first removes a component that is
        // already in the pane, which can shift where it lands.
        int inserted = indexOfComponent(component);
        if (isTabClosable(inserted)) {
            setTabComponentAt(inserted, new CloseableTab(component));
        }
        setSelectedIndex(inserted);
    }

    private final class CloseableTab extends JPanel {
        CloseableTab(@NotNull Component tab) {
            super(new FlowLayout(FlowLayout.LEFT, 4, 0));
            setOpaque(false);
            // Asks the pane for the tab's title, colour and icon on each read, so calls such as
            // setTitleAt show up without rebuilding the header. Once the tab is removed, the label
            // falls back to empty text and no icon.
            add(new JLabel() {
                @Override
                public String getText() {
                    int index = indexOfComponent(tab);
                    return index >= 0 ? getTitleAt(index) : "";
                }

                @Override
                public Color getForeground() {
                    int index = indexOfComponent(tab);
                    return index >= 0 ? getForegroundAt(index) : super.getForeground();
                }

                @Override
                public Icon getIcon() {
                    int index = indexOfComponent(tab);
                    return index >= 0 ? getIconAt(index) : null;
                }
            });
            JButton close = new JButton("\u00d7");
            close.setToolTipText("Close");
            close.setBorder(BorderFactory.createEmptyBorder());
            close.setMargin(new Insets(0, 0, 0, 0));
            close.setContentAreaFilled(false);
            close.setFocusable(false);
            // Removes by component rather than by index, so the button still closes its own tab
            // after other tabs move.
            close.addActionListener(e -> TabbedPane.this.remove(tab));
            add(close);
        }
    }
}
