/*
 * Toggles object allocation profiling for a connected session from a toolbar item with a settings
 * popup. perform reads the current state: if allocation profiling is on, it requests the off mode.
 * Otherwise it reads the record-each spinner and the size-limit field from the popup and requests
 * exact-stack recording with those values. update sets the toolbar icon from that same state. The
 * popup's populate method retitles the panel, shows the running settings and locks the inputs
 * while profiling runs.
 */
package com.alvero.ae.profiling;

import com.alvero.help.PanelBuilder;
import com.alvero.help.SettingKeys;
import com.alvero.help.IconRegistry;
import com.alvero.ui.InfoPanel;
import com.alvero.help.ComponentUtils;
import com.alvero.help.Spacing;
import com.alvero.help.ClipboardUtil;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.SnapshotException;
import com.alvero.util.TextUtils;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.AllocationProfilingMode;
import com.alvero.protocol.generated.AllocationProfilingSettings;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

class AllocationProfiling extends AbstractPopupItem {
    public AllocationProfiling(@NotNull final ConnectPanel mce) {
        super(mce);
        // Construction must happen on the event dispatch thread, as checked here.
        Assertions.checkEdt();
    }

    @Override
    public void perform(@NotNull final ComponentContext context) {
        // Created up front so both branches share it; the off branch sets nothing, so its built
        // settings carry only the builder's defaults.
        final AllocationProfilingSettings.Builder settingsBuilder = AllocationProfilingSettings.newBuilder();

        final AllocationProfilingMode mode;
        if (connectPanel.getState().isAllocationProfiling()) {
            mode = AllocationProfilingMode.ALLOC_MODE_OFF;
        } else {
            // The cast assumes the popup is the AllocationProfilingPanel that createPopup builds.
            final AllocationProfilingPanel allocationControlPanel = (AllocationProfilingPanel) getPopup();
            final int recordEach = (int) ComponentUtils.getSpinnerValue(allocationControlPanel.recordEachSpinner);
            final Integer sizeLimitBytesResult = TextUtils.parseInteger(ComponentUtils.getText(allocationControlPanel.sizeLimitField));
            // A non-numeric size aborts with an error before any request is made, so the session
            // is left as it was.
            if (sizeLimitBytesResult == null) {
                throw new SnapshotException("Size should be a number");
            }
            final int sizeLimitBytes = sizeLimitBytesResult;

            mode = AllocationProfilingMode.ALLOC_MODE_EXACT_STACKS;
            settingsBuilder.setSizeLimitBytes(sizeLimitBytes).setRecordEach(recordEach);
        }

        runAction(() -> session.setAllocationProfiling(mode, settingsBuilder.build()));
    }

    @NotNull
    public AllocationProfilingPanel newPanel() {
        return new AllocationProfilingPanel(connectPanel);
    }

    @Override
    public void update(@NotNull final ComponentContext context) {
        super.update(context);
        final IconRegistry registry = getIcons();
        if (connectPanel.getState().isAllocationProfiling()) {
            setIcon(registry.toolbarAllocationsStopIcon);
        } else {
            setIcon(registry.toolbarAllocationsStartIcon);
        }
    }

    static final class AllocationProfilingPanel extends ControlPanel {
        private final JSpinner recordEachSpinner;
        private final JTextField sizeLimitField;
        private final LabeledComponent panel;

        public AllocationProfilingPanel(@NotNull final ConnectPanel connectPanel) {
            super(connectPanel);

            final InfoPanel helpPanel = new InfoPanel();
            // The help panel is handed over first and filled in afterwards; the empty title is
            // replaced in populate.
            panel = new LabeledComponent(getSettings(), "", helpPanel, SettingKeys.ALLOCATION_PROFILING);
            helpPanel.addText("Record thread and stack trace where objects are allocated.");
            helpPanel.addGap();
            final JLabel description = ComponentUtils.createLabel(
                    "Use to find code that produces excessive garbage (lots of temporary objects),\n" +
                            "as well as to learn where particular objects are created.\n"
            );
            helpPanel.addComponent(description);

            final ObjectSizeSettingsPanel objectSizeSettings = new ObjectSizeSettingsPanel();
            final PanelBuilder pb = new PanelBuilder();
            pb.addRow(ClipboardUtil.createSectionTitle("Profiling settings")).insets.top = Spacing.scaleLine(2.0);
            {
                final PanelBuilder sizeSettingsPb = new PanelBuilder();
                sizeSettingsPb.addRow(objectSizeSettings);
                pb.addRow(sizeSettingsPb.build()).insets.top = Spacing.scaleLine(1.0);
            }

            // Both inputs are the object size settings panel's own widgets, so perform and
            // populate read and write those components directly.
            sizeLimitField = objectSizeSettings.minSizeField;
            recordEachSpinner = objectSizeSettings.sampleSpinner;

            helpPanel.addComponent(pb.build());
            add(panel);
        }

        @Override
        protected void populate() {
            // While profiling runs, the inputs show the session's active settings and are
            // disabled. The stopped branch re-enables them but keeps whatever values were last
            // shown.
            if (context.getState().isAllocationProfiling()) {
                panel.setTitle("Stop object allocation profiling");
                final AllocationProfilingSettings ps = context.getSession().getAllocationSettings();
                recordEachSpinner.setValue(ps.getRecordEach());
                sizeLimitField.setText(Integer.toString(ps.getSizeLimitBytes()));
                recordEachSpinner.setEnabled(false);
                sizeLimitField.setEnabled(false);
            } else {
                panel.setTitle("Start object allocation profiling");
                recordEachSpinner.setEnabled(true);
                sizeLimitField.setEnabled(true);
            }
        }
    }

    @Override
    public @NotNull ControlPanel createPopup() {
        return newPanel();
    }
}
