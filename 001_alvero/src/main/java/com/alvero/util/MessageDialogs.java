/*
 * Shows modal message dialogs with a row of option buttons and returns the result reported by the
 * main window's dialog service. The overloads fill in defaults step by step (question icon, no
 * help topic, no close-on-select, no parent) and converge on the method that takes a component and
 * a parent. That method builds a ButtonPanel and hands it to the dialog service. The information,
 * about, error and warning helpers show a single OK button and discard the result.
 */
package com.alvero.util;

import com.alvero.core.Environment;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.ComponentUtils;
import com.alvero.ui.DialogPanel;
import com.alvero.help.HelpTopic;
import com.alvero.help.TextPaneBuilder;
import com.alvero.ui.action.ActionItem;
import com.alvero.help.app.Application;
import com.alvero.ui.context.ComponentContext;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public final class MessageDialogs
{
    /**
     * These four getters read the look and feel's standard option pane icons from UIManager, so
     * they follow the installed theme.
     */
    public static @NotNull Icon errorIcon()
    {
        return UIManager.getIcon("OptionPane.errorIcon");
    }

    public static @NotNull Icon informationIcon()
    {
        return UIManager.getIcon("OptionPane.informationIcon");
    }

    public static @NotNull Icon warningIcon()
    {
        return UIManager.getIcon("OptionPane.warningIcon");
    }

    public static @NotNull Icon questionIcon()
    {
        return UIManager.getIcon("OptionPane.questionIcon");
    }

    public static int show(@NotNull String message, @NotNull String title, @NotNull String[] options,
        int defaultOption, @Nullable Icon icon)
    {
        return show(message, title, options, defaultOption, icon, null);
    }

    public static int show(@NotNull String message, @NotNull String title, @NotNull String[] options,
        int defaultOption, @Nullable Icon icon, @Nullable HelpTopic helpTopic)
    {
        return show(message, title, options, defaultOption, icon, helpTopic, false);
    }

    public static int show(@NotNull String message, @NotNull String title, @NotNull String[] options,
        int defaultOption, @Nullable Icon icon, @Nullable HelpTopic helpTopic, boolean closeOnSelect)
    {
        JComponent component;
        // Only a message that begins exactly with "<html>" becomes a styled text pane; a leading
        // space makes it a plain multiline label.
        if (message.startsWith("<html>"))
            component = TextPaneBuilder.create().text(message).build();
        else
            component = ComponentUtils.createMultilineLabel(message);
        return show(component, title, options, defaultOption, icon, helpTopic, closeOnSelect);
    }

    public static int show(@NotNull JComponent text, @NotNull String title, @NotNull String[] options,
        int defaultOption, @Nullable Icon icon, @Nullable HelpTopic helpTopic, boolean closeOnSelect,
        @Nullable JComponent parentComponent)
    {
        ButtonPanel buttonPanel = new ButtonPanel(text, options, defaultOption, icon, helpTopic,
            closeOnSelect);
        buttonPanel.setParentComponent(parentComponent);
        // Each button passes its option index to closeWithResult, so with options {"Yes", "No"} a
        // click on No closes the panel with 1; the method returns whatever the dialog service's
        // show yields.
        return Application.getInstance().getMainWindow().getDialogService().show(buttonPanel, title);
    }

    public static int show(@NotNull JComponent text, @NotNull String title, @NotNull String[] options,
        int defaultOption, @Nullable Icon icon, @Nullable HelpTopic helpTopic, boolean closeOnSelect)
    {
        return show(text, title, options, defaultOption, icon, helpTopic, closeOnSelect, null);
    }

    public static int show(@NotNull String message, @NotNull String title, @NotNull String[] options,
        int defaultOption)
    {
        return show(message, title, options, defaultOption, questionIcon());
    }

    public static void showInformation(@NotNull String message, @NotNull String title)
    {
        show(message, title, new String[]{"OK"}, 0, informationIcon());
    }

    public static void showAbout(@NotNull String message)
    {
        showInformation(message, "Sampleware Java Profiler 2025.3-b144");
    }

    public static void showError(@NotNull String message)
    {
        show(message, "Error - Sampleware Java Profiler 2025.3-b144", new String[]{"OK"}, 0,
            errorIcon());
    }

    public static void showWarning(@NotNull String message)
    {
        show(message, "Warning - Sampleware Java Profiler 2025.3-b144", new String[]{"OK"}, 0,
            warningIcon());
    }

    /**
     * Dialog body with the icon on the left, the message in the center and one action button per
     * option string.
     */
    private static final class ButtonPanel extends DialogPanel
    {
        public ButtonPanel(@NotNull JComponent text, @NotNull String[] options, int defaultOption,
            @Nullable Icon icon, @Nullable HelpTopic helpTopic, boolean closeOnSelect)
        {
            setHelpTopic(helpTopic);
            List<ActionItem> actions = new ArrayList<ActionItem>();
            for (int i = 0; i < options.length; i++)
            {
                // Copies the loop counter into a per-iteration variable because the anonymous
                // ActionItem captures it, and i itself changes on every pass.
                int index = i;
                ActionItem action = new ActionItem()
                {
                    {
                        // closeOnSelect goes straight to setClosesDialog; perform calls
                        // closeWithResult in either case.
                        setClosesDialog(closeOnSelect);
                        needsContext = false;
                    }

                    @Override
                    public void perform(@NotNull ComponentContext c)
                    {
                        ButtonPanel.this.closeWithResult(index);
                    }
                };
                action.setTitle(options[i]);
                actions.add(action);
                // A defaultOption that matches no index, such as -1, leaves the panel without a
                // default action.
                if (i == defaultOption)
                    setDefaultAction(action);
            }
            setActions(actions.toArray(new ActionItem[0]));
            // Buttons are centered only when not on macOS and no help topic is set, so a help
            // topic keeps the default alignment.
            if (!Environment.isMac && helpTopic == null)
                setButtonsCentered(true);
            JPanel totalPanel = new JPanel(new BorderLayout(15, 0));
            if (icon != null)
            {
                JLabel iconLabel = new JLabel(icon);
                // The icon sits at the north of its own container, so it stays at the top edge
                // when the message is taller than the icon.
                Container iconPanel = new Container();
                iconPanel.setLayout(new BorderLayout());
                iconPanel.add(iconLabel, BorderLayout.NORTH);
                totalPanel.add(iconPanel, BorderLayout.WEST);
            }
            totalPanel.add(text, BorderLayout.CENTER);
            add(totalPanel, BorderLayout.NORTH);
        }
    }
}
