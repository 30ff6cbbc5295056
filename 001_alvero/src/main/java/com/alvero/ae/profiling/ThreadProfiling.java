/*
 * Toggles thread profiling and, when starting, lets the user record either thread states alone or
 * states with stacks. perform reads the current state: while thread profiling runs it requests the
 * off mode; otherwise it reads the popup's radio buttons. The popup places the two buttons, a
 * vertical separator and a ThreadStatesSettings panel side by side. populate shows the running
 * mode and disables the buttons until profiling stops. update switches the toolbar icon on the
 * same state flag.
 */
package com.alvero.ae.profiling;

import com.alvero.help.Anchor;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.help.PanelBuilder;
import com.alvero.help.Spacing;
import com.alvero.help.SettingKeys;
import com.alvero.help.IconRegistry;
import com.alvero.ui.InfoPanel;
import com.alvero.help.ComponentUtils;
import com.alvero.help.VerticalSeparator;
import com.alvero.ui.context.ComponentContext;
import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.ThreadProfilingMode;

import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

final class ThreadProfiling extends AbstractPopupItem {
    public ThreadProfiling(@NotNull final ConnectPanel mce) {
        super(mce);
    }

    @Override
    public void update(@NotNull final ComponentContext context) {
        super.update(context);
        final IconRegistry registry = getIcons();
        if (connectPanel.getState().isThreadProfiling()) {
            setIcon(registry.toolbarThreadStopIcon);
        } else {
            setIcon(registry.toolbarThreadStartIcon);
        }
    }

    @Override
    public void perform(@NotNull final ComponentContext context) {
        final ThreadProfilingMode mode;
        if (connectPanel.getState().isThreadProfiling()) {
            mode = ThreadProfilingMode.THREAD_MODE_OFF;
        } else {
            // The cast assumes the popup is the ThreadProfilingPanel built by createPopup.
            final ThreadProfilingPanel threadProfilingPanel = (ThreadProfilingPanel) getPopup();
            // Anything other than a selected full-stacks button maps to states only. Example: with
            // "States" selected, the request is THREAD_MODE_STATES.
            if (threadProfilingPanel.fullStacksButton.isSelected()) {
                mode = ThreadProfilingMode.THREAD_MODE_FULL;
            } else {
                mode = ThreadProfilingMode.THREAD_MODE_STATES;
            }
        }

        runAction(() -> session.setThreadProfiling(mode));
    }

    @NotNull
    public ThreadProfilingPanel newPanel() {
        return new ThreadProfilingPanel(connectPanel);
    }

    static final class ThreadProfilingPanel extends ControlPanel {
        @NotNull
        private final JRadioButton fullStacksButton;
        @NotNull
        private final JRadioButton statesButton;
        @NotNull
        private final LabeledComponent panel;
        /**
         * Receives each radio button through bindRadio, so it must be constructed before
         * createRadioButton is first called, as the constructor does.
         */
        @NotNull
        private final ThreadStatesSettings threadStates;

        public ThreadProfilingPanel(@NotNull final ConnectPanel connectPanel) {
            super(connectPanel);

            // Built ahead of the buttons for that reason.
            threadStates = new ThreadStatesSettings(connectPanel.getMainFrame().getIcons());

            final ButtonGroup group = new ButtonGroup();
            fullStacksButton = createRadioButton("States and stacks", "full", group);
            statesButton = createRadioButton("States", "states", group);

            // Full stacks is preselected as the default before the user chooses.
            fullStacksButton.setSelected(true);

            final PanelBuilder buttonsPanelBuilder = new PanelBuilder();
            final int vgap = Spacing.scaleLine(1.0);
            buttonsPanelBuilder.add(fullStacksButton).setBottomGap(vgap);
            buttonsPanelBuilder.add(statesButton).setBottomGap(vgap);
            buttonsPanelBuilder.addFiller();

            // The buttons, separator and settings panel go in with first grid arguments 0, 1 and
            // 2. One scaled line of inset sits to the right of the buttons and to the left of the
            // settings panel.
            final JPanel secondLinePanel = new JPanel(new GridBagLayout());
            secondLinePanel.add(
                    buttonsPanelBuilder.build(),
                    new GridConstraints(
                            0,
                            0,
                            1,
                            1,
                            0.0,
                            0.0,
                            Anchor.CENTER,
                            FillMode.VERTICAL,
                            new Insets(0, 0, 0, Spacing.scaleLine(1.0))
                    )
            );

            secondLinePanel.add(
                    new VerticalSeparator(),
                    new GridConstraints(
                            1,
                            0,
                            1,
                            1,
                            0.0,
                            0.0,
                            Anchor.CENTER,
                            FillMode.VERTICAL
                    )
            );
            secondLinePanel.add(
                    threadStates,
                    new GridConstraints(
                            2,
                            0,
                            1,
                            1,
                            0.0,
                            0.0,
                            Anchor.CENTER,
                            FillMode.VERTICAL,
                            new Insets(0, Spacing.scaleLine(1.0), 0, 0)
                    )
            );

            final InfoPanel helpPanel = new InfoPanel();
            // The empty title is replaced by populate with a start or stop title.
            panel = new LabeledComponent(getSettings(), "", helpPanel, SettingKeys.THREAD_PROFILING);
            helpPanel.setContent(secondLinePanel);
            add(panel);
        }

        @NotNull
        JRadioButton createRadioButton(
                @NotNull final String title,
                @NotNull final String name,
                @NotNull final ButtonGroup group) {
            final JRadioButton result = ComponentUtils.createRadioButton(title);
            // Registers the button with the settings panel under the given name before adding it
            // to the shared group.
            threadStates.bindRadio(result, name);
            group.add(result);
            return result;
        }

        @Override
        protected void populate() {
            // Any mode other than off counts as running; a running mode other than FULL is shown
            // as states only.
            final ThreadProfilingMode mode = context.getState().getThreadProfilingMode();
            if (mode != ThreadProfilingMode.THREAD_MODE_OFF) {
                panel.setTitle("Stop thread profiling");
                // The buttons are disabled while profiling runs, so the shown selection stays on
                // the mode being recorded.
                fullStacksButton.setEnabled(false);
                statesButton.setEnabled(false);
                if (mode == ThreadProfilingMode.THREAD_MODE_FULL) {
                    fullStacksButton.setSelected(true);
                } else {
                    statesButton.setSelected(true);
                }
            } else {
                // The buttons are re-enabled on stop, keeping the last selection as the starting
                // choice.
                panel.setTitle("Start thread profiling");
                fullStacksButton.setEnabled(true);
                statesButton.setEnabled(true);
            }
        }
    }

    @Override
    public @NotNull ControlPanel createPopup() {
        return newPanel();
    }
}
