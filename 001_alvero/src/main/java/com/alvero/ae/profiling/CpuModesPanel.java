/*
 * Card panel that describes each CPU profiling mode: sampling, asynchronous sampling, tracing and
 * call counting. The constructor builds one ModeDescriptor per mode and records the data each mode
 * collects as icon bullets. It attaches a settings button where one applies and registers each
 * descriptor under a string id as a card. Callers link their own radio buttons to cards with
 * bindSelectAction and toggle all settings buttons at once with setSettingsEnabled. The
 * asynchronous card holds two sub-mode radio buttons, exposed as fields so callers can read the
 * choice.
 */
package com.alvero.ae.profiling;

import com.alvero.actions.CpuSamplingSettingsAction;
import com.alvero.actions.CpuTracingSettingsAction;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.ActionButton;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.ComponentUtils;
import com.alvero.help.IconRegistry;
import com.alvero.ui.InfoPanel;
import com.alvero.help.PanelBuilder;
import com.alvero.help.Spacing;
import com.alvero.help.TabPanelBase;
import com.alvero.help.TextPaneBuilder;
import com.alvero.ui.action.ActionItem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;

class CpuModesPanel extends TabPanelBase {
    private static final int paneWidth = 590;
    /**
     * Each id is passed to addCard at registration and later to showCard, so bindSelectAction must
     * be given one of these four strings.
     */
    static final String SAMPLING_MODE = "sampling";
    static final String ASYNC_SAMPLING_MODE = "asyncSampling";
    static final String TRACING_MODE = "tracing";
    static final String CALL_COUNTING_MODE = "callCounting";

    @NotNull
    private final HashMap<String, ModeDescriptor> modes = new HashMap<>();
    @NotNull
    private final IconRegistry icons;
    /**
     * Both asynchronous sub-mode buttons are created in the constructor and share one ButtonGroup,
     * with the CPU variant selected first.
     */
    @Nullable
    final JRadioButton asyncCpuButton;
    @Nullable
    final JRadioButton periodicSamplingButton;

    public CpuModesPanel(@NotNull IconRegistry icons) {
        this.icons = icons;

        ModeDescriptor sampling = new ModeDescriptor("Sampling estimates times of methods by periodically probing stacks of running threads. Overhead is usually low and depends on sampling period and number of threads. In this mode method invocation counts are not available. Time accuracy is high for long methods and low for short.");
        sampling.setCallStacks(true);
        sampling.setPerThreadResults(true);
        sampling.setTimeMeasured(true);
        sampling.setInvocationCounts(false);
        // Bullets appear in the order the setters are called, so this card lists call stacks,
        // per-thread results, time and then invocation counts.
        sampling.setSettingsButton("CPU sampling settings...", new CpuSamplingSettingsAction());
        registerMode(SAMPLING_MODE, sampling);

        PanelBuilder asyncContent = new PanelBuilder();
        // One scaled line of spacing goes above each radio button, and each description gets half
        // of it under integer division (a gap of 15 gives 7). Each description is also indented by
        // the button's text offset, so it lines up with the label text.
        int gap = Spacing.scaleLine(1.0D);
        asyncCpuButton = ComponentUtils.createRadioButton("Asynchronous CPU sampling");
        int padX = ComponentUtils.getTextOffset(asyncCpuButton);
        asyncContent.add(asyncCpuButton).setGap(gap);
        asyncContent.addText("Measures methods that consume CPU cycles. Wall time cannot be measured.\nMethods like sleep() or wait() will not be shown in the results.").setGap(gap / 2).setIndent(padX);
        periodicSamplingButton = ComponentUtils.createRadioButton("Asynchronous periodic sampling");
        asyncContent.add(periodicSamplingButton).setGap(gap);
        asyncContent.addText("Samples all threads periodically regardless of thread status.\nMeasures wall or CPU time according to the settings.").setGap(gap / 2).setIndent(padX);
        asyncContent.addGlue();
        ButtonGroup group = new ButtonGroup();
        group.add(asyncCpuButton);
        group.add(periodicSamplingButton);
        asyncCpuButton.setSelected(true);

        // This mode calls addAvailable directly instead of setTimeMeasured, so its time bullet
        // reads "according to the mode and settings".
        ModeDescriptor asyncSampling = new ModeDescriptor("Asynchronous sampling is a low overhead profiling mode that does not suffer from the Safepoint bias problem. Available on HotSpot JVM on a limited number of platforms.", asyncContent.build());
        asyncSampling.setCallStacks(true);
        asyncSampling.setPerThreadResults(true);
        asyncSampling.addAvailable("Method CPU or wall time is measured according to the mode and settings.");
        asyncSampling.setInvocationCounts(false);
        asyncSampling.setSettingsButton("CPU sampling settings...", new CpuSamplingSettingsAction());
        registerMode(ASYNC_SAMPLING_MODE, asyncSampling);

        ModeDescriptor tracing = new ModeDescriptor("In tracing mode profiler instruments application bytecode to measure time and invocation counts of each method. Trivial methods like getters and setters are skipped to achieve better performance. Overhead is usually high and depends on the settings.");
        tracing.setCallStacks(true);
        tracing.setPerThreadResults(true);
        tracing.setTimeMeasured(true);
        tracing.setInvocationCounts(true);
        tracing.setSettingsButton("CPU tracing settings...", new CpuTracingSettingsAction());
        registerMode(TRACING_MODE, tracing);

        // Call counting gets no settings button, so setSettingsEnabled skips it and its card ends
        // with a filler instead.
        ModeDescriptor callCounting = new ModeDescriptor("Call counting is designed to have minimal possible overhead. It provides a plain list of methods with invocation counts. Unlike other modes neither call stacks nor times are gathered. Trivial methods like getters and setters are skipped to achieve better performance.");
        callCounting.setCallStacks(false);
        callCounting.setPerThreadResults(false);
        callCounting.setTimeMeasured(false);
        callCounting.setInvocationCounts(true);
        registerMode(CALL_COUNTING_MODE, callCounting);
    }

    private void registerMode(@NotNull String id, @NotNull ModeDescriptor desc) {
        // The card panel is built here, once, at registration. Bullets or buttons set on the
        // descriptor later would not show, because buildPanel then returns the cached panel.
        modes.put(id, desc);
        addCard(id, desc.buildPanel());
    }

    public void bindSelectAction(@NotNull JRadioButton button, @NotNull String modeId) {
        // State change 1 is ItemEvent.SELECTED, so the card switches only when the button becomes
        // selected, not when the group deselects it.
        button.addItemListener(e -> {
            if (e.getStateChange() == 1) {
                showCard(modeId);
            }
        });
    }

    public void setSettingsEnabled(boolean enabled) {
        for (ModeDescriptor mode : modes.values()) {
            if (mode.settingsButton != null) {
                mode.settingsButton.setEnabled(enabled);
            }
        }
    }

    /**
     * Holds one mode's description text, its optional extra panel, its bullets and its settings
     * button, and turns them into a card. The bullets and the button must be set before the first
     * buildPanel call.
     */
    private class ModeDescriptor {
        @NotNull
        private final String description;
        @Nullable
        private final JPanel settingsPanel;
        @Nullable
        private ActionButton settingsButton;
        @Nullable
        private JPanel cachedPanel;
        @NotNull
        private final ArrayList<Bullet> bullets;

        public ModeDescriptor(@NotNull String desc) {
            this(desc, null);
        }

        public ModeDescriptor(@NotNull String desc, @Nullable JPanel settingsPanel) {
            this.bullets = new ArrayList<>();
            this.description = desc;
            this.settingsPanel = settingsPanel;
        }

        @NotNull
        public JComponent buildPanel() {
            // Repeat calls return the first panel that was built, unchanged.
            if (this.cachedPanel != null) {
                return this.cachedPanel;
            }
            PanelBuilder center = new PanelBuilder();
            JTextPane descPane = TextPaneBuilder.create().text(this.description).build();
            // Giving the pane a width of 590 first makes it wrap its text to that width. The
            // preferred height read next is therefore the wrapped height, which is then fixed
            // together with width 590.
            descPane.setSize(new Dimension(590, 10));
            descPane.setPreferredSize(new Dimension(590, descPane.getPreferredSize().height));
            center.add(descPane);
            if (this.settingsPanel != null) {
                center.add(this.settingsPanel);
            }
            center.addGlue();

            // The section title and the data list get top insets of two scaled lines and one
            // scaled line, which separate them from the text above.
            center.add(ClipboardUtil.createSectionTitle("Collected data")).insets.top = Spacing.scaleLine(2.0D);
            InfoPanel dataInfoPanel = new InfoPanel();
            for (Bullet bullet : this.bullets) {
                dataInfoPanel.addIcon(bullet.icon).addGap(Spacing.SMALL);
                dataInfoPanel.addText(bullet.text);
            }

            center.add(dataInfoPanel).insets.top = Spacing.scaleLine(1.0D);
            PanelBuilder buttonPanel;
            if (this.settingsButton != null) {
                buttonPanel = new PanelBuilder();
                buttonPanel.add(this.settingsButton);
                center.add(buttonPanel.build()).insets.top = Spacing.scaleLine(2.0D);
            } else {
                // Without a settings button, a filler takes the button's place with the same top
                // inset.
                center.addFiller().insets.top = Spacing.scaleLine(2.0D);
            }

            this.cachedPanel = new JPanel(new BorderLayout());
            JPanel leftBuf = center.build();
            // Content placed in the West region of a BorderLayout keeps its preferred width
            // instead of stretching across the card.
            this.cachedPanel.add(leftBuf, "West");
            return this.cachedPanel;
        }

        public void setSettingsButton(@NotNull String text, @NotNull ActionItem action) {
            // A second call replaces the button. Only the latest button is shown, and only it is
            // toggled by setSettingsEnabled.
            this.settingsButton = ActionButton.create(text, action);
        }

        public void addAvailable(@NotNull String text) {
            // Reading CpuModesPanel.this.icons needs ModeDescriptor to be a non-static inner
            // class.
            bullets.add(new Bullet(CpuModesPanel.this.icons.markOkIcon, text));
        }

        public void addUnavailable(@NotNull String text) {
            bullets.add(new Bullet(CpuModesPanel.this.icons.markNotOkIcon, text));
        }

        public void setCallStacks(boolean enabled) {
            // Each capability setter appends exactly one ok or not-ok bullet, so calling a setter
            // twice lists the item twice.
            if (enabled) {
                addAvailable("Call stacks are available.");
            } else {
                addUnavailable("Call stacks are not available.");
            }
        }

        public void setPerThreadResults(boolean enabled) {
            if (enabled) {
                addAvailable("Per-thread profiling results are available.");
            } else {
                addUnavailable("Per-thread profiling results are not available.");
            }
        }

        public void setTimeMeasured(boolean enabled) {
            if (enabled) {
                addAvailable("Method CPU or wall time is measured according to settings.");
            } else {
                addUnavailable("Method time cannot be measured.");
            }
        }

        public void setInvocationCounts(boolean enabled) {
            if (enabled) {
                addAvailable("Method invocation counts are available.");
            } else {
                addUnavailable("Method invocation counts are not available.");
            }
        }
    }

    private static class Bullet {
        @NotNull
        final Icon icon;
        @NotNull
        final String text;

        public Bullet(@NotNull Icon icon, @NotNull String text) {
            this.icon = icon;
            this.text = text;
        }
    }
}
