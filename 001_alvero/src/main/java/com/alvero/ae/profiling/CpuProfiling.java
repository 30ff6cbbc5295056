/*
 * Toggles CPU profiling for a session and, when starting, chooses one of several modes from a
 * popup of radio buttons. perform checks the current state: if CPU profiling is on, it requests
 * the off mode with no settings. Otherwise it maps the selected button to a mode and attaches a
 * tracing or sampling settings string from CpuSettings as that mode needs. The popup sets the four
 * mode buttons, a vertical separator and a CpuModesPanel side by side. Its populate method mirrors
 * the running mode back onto the buttons and disables them until profiling stops. update keeps the
 * toolbar icon in step with the same state.
 */
package com.alvero.ae.profiling;

import com.alvero.help.Anchor;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.help.PanelBuilder;
import com.alvero.help.Spacing;
import com.alvero.help.SettingKeys;
import com.alvero.help.IconRegistry;
import com.alvero.help.CpuSettings;
import com.alvero.ui.InfoPanel;
import com.alvero.help.ComponentUtils;
import com.alvero.help.VerticalSeparator;
import com.alvero.ui.context.ComponentContext;
import com.alvero.method.ProfilingModes;
import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.CpuProfilingMode;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

final class CpuProfiling extends AbstractPopupItem {
    public static final boolean enabled = true;

    public CpuProfiling(@NotNull final ConnectPanel mce) {
        super(mce);
    }

    @Override
    public void perform(@NotNull final ComponentContext context) {
        final CpuProfilingMode mode;
        final String settings;
        if (connectPanel.getState().isCpuProfiling()) {
            mode = CpuProfilingMode.CPU_MODE_OFF;
            // Stopping sends a null settings string.
            settings = null;
        } else {
            final CpuProfilingPanel cpuProfilingPanel = (CpuProfilingPanel) getPopup();

            // Buttons are tested in the order tracing, call counting, then the sampling family.
            // The final branch covers both plain and asynchronous sampling, the other two of the
            // four buttons in the group.
            if (cpuProfilingPanel.tracingButton.isSelected()) {
                mode = CpuProfilingMode.CPU_MODE_TRACING;
                settings = CpuSettings.getTracingSettings();
            } else if (cpuProfilingPanel.callCountingButton.isSelected()) {
                mode = CpuProfilingMode.CPU_MODE_CALL_COUNTING;
                settings = null;
            } else {
                // Inside asynchronous sampling, only a selected CPU sub-button gives CPU-based
                // sampling; every other case falls back to periodic. Example: asynchronous
                // sampling with the CPU button unselected yields CPU_MODE_ASYNC_SAMPLING_PERIODIC.
                if (cpuProfilingPanel.asyncSamplingButton.isSelected()) {
                    if (cpuProfilingPanel.asyncCpuButton.isSelected()) {
                        mode = CpuProfilingMode.CPU_MODE_ASYNC_SAMPLING_CPU;
                    } else {
                        mode = CpuProfilingMode.CPU_MODE_ASYNC_SAMPLING_PERIODIC;
                    }
                } else {
                    mode = CpuProfilingMode.CPU_MODE_SAMPLING;
                }
                // Plain and both asynchronous sampling modes share the same sampling settings
                // string.
                settings = CpuSettings.getSamplingSettings();
            }
        }

        runAction(() -> session.setCpuProfiling(mode, settings));
    }

    @NotNull
    public CpuProfilingPanel newPanel() {
        return new CpuProfilingPanel(connectPanel);
    }

    @Override
    public void update(@NotNull final ComponentContext context) {
        super.update(context);
        final IconRegistry registry = getIcons();
        if (connectPanel.getState().isCpuProfiling()) {
            setIcon(registry.toolbarCpuStopIcon);
        } else {
            // When idle, the icon is the shaded one rather than a start icon, unlike the other
            // profiling items.
            setIcon(registry.toolbarCpuShadedIcon);
        }
    }

    static final class CpuProfilingPanel extends ControlPanel {
        private final JRadioButton samplingButton;
        private final JRadioButton asyncSamplingButton;
        private final JRadioButton tracingButton;
        private final JRadioButton callCountingButton;
        @NotNull
        private final JRadioButton asyncCpuButton;
        @NotNull
        private final JRadioButton asyncPeriodicButton;
        private final LabeledComponent panel;
        /**
         * Must exist before any radio button is made, because createRadioButton binds each button
         * to it.
         */
        private final CpuModesPanel options;

        public CpuProfilingPanel(@NotNull final ConnectPanel connectPanel) {
            super(connectPanel);

            // Built first for that reason: the createRadioButton calls just below register each
            // button with options.
            options = new CpuModesPanel(connectPanel.getMainFrame().getIcons());
            // The asynchronous sub-buttons come from options and are checked non-null here, so a
            // missing one fails at construction rather than later in perform or populate.
            asyncCpuButton = Objects.requireNonNull(options.asyncCpuButton);
            asyncPeriodicButton = Objects.requireNonNull(options.periodicSamplingButton);

            final ButtonGroup group = new ButtonGroup();
            samplingButton = createRadioButton("Sampling", "sampling", group);
            tracingButton = createRadioButton("Tracing", "tracing", group);
            asyncSamplingButton = createRadioButton("Asynchronous sampling", "asyncSampling", group);
            callCountingButton = createRadioButton("Call counting", "callCounting", group);

            // Sampling is preselected so one button in the group is already chosen before the user
            // acts; perform relies on a selection to pick a mode.
            samplingButton.setSelected(true);

            final PanelBuilder buttonsPanelBuilder = new PanelBuilder();
            final int vgap = Spacing.scaleLine(1.0);
            buttonsPanelBuilder.add(samplingButton).setBottomGap(vgap);
            buttonsPanelBuilder.add(asyncSamplingButton).setBottomGap(vgap);
            buttonsPanelBuilder.add(tracingButton).setBottomGap(vgap);
            buttonsPanelBuilder.add(callCountingButton).setBottomGap(vgap);
            buttonsPanelBuilder.addFiller();

            // The buttons, a vertical separator and the options panel are added in that order,
            // with first grid arguments 0, 1 and 2. The insets give one scaled line of space to
            // the right of the buttons and to the left of the options, around the separator.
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
                    options,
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
            // The empty title is filled in by populate with a start or stop title.
            panel = new LabeledComponent(getSettings(), "", helpPanel, SettingKeys.CPU_PROFILING);
            helpPanel.setContent(secondLinePanel);
            add(panel);
        }

        @NotNull
        JRadioButton createRadioButton(
                @NotNull final String title,
                @NotNull final String name,
                @NotNull final ButtonGroup group) {
            final JRadioButton result = ComponentUtils.createRadioButton(title);
            // Each button is registered with options under the given name, which links the options
            // panel to the mode choice.
            options.bindSelectAction(result, name);
            group.add(result);
            return result;
        }

        @Override
        protected void populate() {
            // Off versus any other mode decides whether the panel offers start or stop.
            final CpuProfilingMode mode = context.getState().getCpuProfilingMode();
            if (mode != CpuProfilingMode.CPU_MODE_OFF) {
                panel.setTitle("Stop CPU profiling");
                samplingButton.setEnabled(false);
                asyncSamplingButton.setEnabled(false);
                asyncCpuButton.setEnabled(false);
                asyncPeriodicButton.setEnabled(false);
                tracingButton.setEnabled(false);
                callCountingButton.setEnabled(false);
                // Tracing is tested first, then the sampling family; any other running mode lands
                // on call counting. Example: CPU_MODE_ASYNC_SAMPLING_CPU selects the async button
                // and its CPU sub-button and clears periodic.
                if (mode == CpuProfilingMode.CPU_MODE_TRACING) {
                    tracingButton.setSelected(true);
                } else if (ProfilingModes.isSampling(mode)) {
                    if (mode == CpuProfilingMode.CPU_MODE_SAMPLING) {
                        samplingButton.setSelected(true);
                    } else {
                        asyncSamplingButton.setSelected(true);
                        // Both sub-buttons are set from the mode, so the one matching the running
                        // mode is the one selected.
                        asyncCpuButton.setSelected(mode == CpuProfilingMode.CPU_MODE_ASYNC_SAMPLING_CPU);
                        asyncPeriodicButton.setSelected(mode == CpuProfilingMode.CPU_MODE_ASYNC_SAMPLING_PERIODIC);
                    }
                } else {
                    callCountingButton.setSelected(true);
                }

                // The options panel's settings are locked while profiling runs, in line with the
                // disabled buttons.
                options.setSettingsEnabled(false);
            } else {
                // The stopped state re-enables every button but keeps the last selection, so the
                // previous mode is shown as the starting choice.
                panel.setTitle("Start CPU profiling");
                samplingButton.setEnabled(true);
                asyncSamplingButton.setEnabled(true);
                asyncCpuButton.setEnabled(true);
                asyncPeriodicButton.setEnabled(true);
                tracingButton.setEnabled(true);
                callCountingButton.setEnabled(true);
                options.setSettingsEnabled(true);
            }
        }
    }

    @Override
    public @NotNull ControlPanel createPopup() {
        return newPanel();
    }
}
