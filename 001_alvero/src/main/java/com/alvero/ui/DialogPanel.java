/*
 * A modal dialog whose bottom row is rebuilt from an array of actions by layoutButtons each time a
 * setter changes the actions, the default action, the help topic or the alignment. A button whose
 * action closes the dialog closes it with its position in that array as the result, so by default
 * OK gives 0. The default button is remembered during layout and handed to the root pane once the
 * panel is in a window. showDialog shows the panel through the dialog service of the AppFrame
 * around the parent component, or of the main window.
 */
package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.HelpTopic;
import com.alvero.help.ModalDialog;
import com.alvero.help.app.Application;
import com.alvero.overlay.ModalResult;
import com.alvero.overlay.PopupStack;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.overlay.AppFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * A modal dialog with a row of buttons at the bottom, by default OK and Cancel. OK runs onOk,
 * which closes the dialog with result 0 unless it throws a SnapshotException.
 */
public class DialogPanel extends ModalDialog {
    @NotNull
    private final JPanel buttonPanel = new JPanel(new BorderLayout());
    @NotNull
    private ActionItem okAction;
    @NotNull
    private ActionItem[] actions;
    @Nullable
    private ActionItem defaultAction;
    @Nullable
    private JButton defaultButton;
    @Nullable
    private HelpTopic helpTopic;
    private boolean buttonsCentered;
    @Nullable
    private JComponent parentComponent;

    public DialogPanel() {
        // Kept apart from the actions so getOkAction still returns it after setActions has
        // replaced the buttons.
        okAction = createConfirmAction();
        actions = new ActionItem[]{okAction, createCancelAction()};
        defaultAction = okAction;
        add(buttonPanel, BorderLayout.SOUTH);
        // Lays out at once so the default buttons exist before any setter runs.
        layoutButtons();
    }

    /**
     * An OK action: runs onOk.
     */
    @NotNull
    public ActionItem createConfirmAction() {
        return new DialogAction("OK") {
            @Override
            public void perform(@NotNull ComponentContext context) {
                onOk();
            }
        };
    }

    @NotNull
    public ActionItem createCancelAction() {
        return new DialogAction("Cancel") {
            @Override
            public void perform(@NotNull ComponentContext context) {
                cancel();
            }
        };
    }

    /**
     * Checks the input and closes the dialog with result 0. Throw a SnapshotException to keep it
     * open; its message is shown.
     */
    public void onOk() {
        // Result 0 is OK's position among the default actions.
        closeWithResult(0);
    }

    /**
     * Runs when the dialog closes, however it closes.
     */
    public void onDispose() {
    }

    @NotNull
    public ActionItem getOkAction() {
        return okAction;
    }

    public void setActions(@NotNull ActionItem... actions) {
        this.actions = actions;
        layoutButtons();
    }

    /**
     * The action that Enter runs.
     */
    public void setDefaultAction(@Nullable ActionItem defaultAction) {
        this.defaultAction = defaultAction;
        layoutButtons();
    }

    /**
     * Adds a Help button that opens the topic.
     */
    public void setHelpTopic(@Nullable HelpTopic helpTopic) {
        this.helpTopic = helpTopic;
        layoutButtons();
    }

    public void setButtonsCentered(boolean buttonsCentered) {
        this.buttonsCentered = buttonsCentered;
        layoutButtons();
    }

    /**
     * The dialog shows in the window of this component; without one, in the main window.
     */
    public void setParentComponent(@Nullable JComponent parentComponent) {
        // Only read by showDialog, so unlike the other setters it does not rebuild the buttons.
        this.parentComponent = parentComponent;
    }

    @NotNull
    public ModalResult showDialog(@NotNull String title) {
        // A parent that is not inside an AppFrame yields null and falls back to the main window.
        AppFrame frame = parentComponent != null
            ? (AppFrame) SwingUtilities.getAncestorOfClass(AppFrame.class, parentComponent)
            : null;
        PopupStack dialogService = frame != null
            ? frame.getDialogService()
            : Application.getInstance().getMainWindow().getDialogService();
        return new ModalResult(dialogService.show(this, title));
    }

    @Override
    public void closeWithResult(int result) {
        // Runs onDispose after the close itself.
        super.closeWithResult(result);
        onDispose();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        JRootPane rootPane = getRootPane();
        if (rootPane != null) {
            // Set here because the root pane exists only once the panel is in a window; a null
            // default button clears the window's default button.
            rootPane.setDefaultButton(defaultButton);
        }
    }

    private void layoutButtons() {
        buttonPanel.removeAll();
        // Reset so that a default action that is no longer among the actions leaves no stale
        // default button.
        defaultButton = null;
        JPanel buttons = new JPanel(new FlowLayout(buttonsCentered ? FlowLayout.CENTER : FlowLayout.RIGHT, 5, 0));
        for (int i = 0; i < actions.length; i++) {
            ActionItem action = actions[i];
            // Copied for the lambda; this position is the close result, so an action in position 1
            // closes with 1.
            int index = i;
            JButton button = new JButton(action);
            if (action.isClosesDialog()) {
                button.addActionListener((ActionEvent e) -> {
                    // Closes only while no result is set and the dialog is showing, so a close
                    // that has already happened is not overwritten.
                    if (getResult() == CANCELLED && isShowing()) {
                        closeWithResult(index);
                    }
                });
            }
            // Compared by identity, so the default action must be the very object placed in the
            // actions array.
            if (action == defaultAction) {
                defaultButton = button;
            }
            buttons.add(button);
        }
        buttonPanel.add(buttons, BorderLayout.CENTER);
        // A local copy is captured by the Help action, so a later setHelpTopic does not change
        // this button.
        HelpTopic topic = helpTopic;
        if (topic != null) {
            JPanel help = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            help.add(new JButton(new DialogAction("Help") {
                @Override
                public void perform(@NotNull ComponentContext context) {
                    ActionRunner.run(topic);
                }
            }));
            // The Help button sits at the left, apart from the other buttons.
            buttonPanel.add(help, BorderLayout.WEST);
        }
        // Revalidates so a rebuild shows up when the dialog is already open.
        buttonPanel.revalidate();
    }

    private abstract static class DialogAction extends ActionItem {
        DialogAction(@NotNull String title) {
            setTitle(title);
            needsContext = false;
        }
    }
}
