/*
 * Toolbar popup item that captures a heap snapshot through the agent and opens it. The popup lets
 * the user pick the native or HPROF format and a file name. perform turns the format choice into a
 * flags value and runs the capture under AgentTaskRunner. It then opens the result as a local file
 * or by remote path, depending on whether the session is local. perform casts getPopup() to
 * MemorySnapshotOptions, so the popup must exist before it is called.
 */
package com.alvero.ae.profiling;

import com.alvero.app.AppResources;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.annotations.NotNull;
import com.alvero.help.Anchor;
import com.alvero.help.AppDirs;
import com.alvero.help.ComponentUtils;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.ui.InfoPanel;
import com.alvero.ui.MultilineLabel;
import com.alvero.help.SettingKeys;
import com.alvero.ui.context.ComponentContext;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

final class MemorySnapshotAction extends AbstractPopupItem {

    public MemorySnapshotAction(@NotNull ConnectPanel connectPanel) {
        super(connectPanel);
        setIcon(getIcons().toolbarMemoryIcon);
    }

    @Override
    public void perform(@NotNull ComponentContext ctx) {
        MemorySnapshotOptions options = (MemorySnapshotOptions) getPopup();
        // bit 0x10 requests the HPROF format
        long flags = 1L;
        // Flags start at 1. With HPROF selected, the OR gives 0x11 (17); otherwise they stay 1.
        if (options.hprofButton.isSelected()) {
            flags |= 0x10L;
        }
        // The file name is read from the popup before the capture starts.
        String path = options.pathPicker.getFileName();

        SnapshotLoadOptions openSettings = connectPanel.getAppModel().getConfig();

        // flags is reassigned above, so the lambda needs this effectively final copy.
        long finalFlags = flags;
        String capturedPath = new AgentTaskRunner(session).execute((monitor, task) -> {
            monitor.setText("Capturing Snapshot...");
            // A local session passes the absolute default snapshot directory, while a remote one
            // passes an empty string in its place.
            return session.captureMemorySnapshot(finalFlags, session.isLocal() ? AppDirs.getDefaultSnapshotDir().getAbsolutePath() : "", path);
        });

        // A null result from the runner ends the action without opening anything.
        if (capturedPath == null) return;

        SnapshotOpener openSnapshotAction = new SnapshotOpener(connectPanel.getMainFrame(), session, openSettings);
        // The returned string is opened as a local file when the session is local and by remote
        // path otherwise.
        if (session.isLocal()) {
            openSnapshotAction.open(new File(capturedPath));
        } else {
            openSnapshotAction.openRemote(capturedPath);
        }
    }

    @NotNull
    public MemorySnapshotOptions createOptions() {
        return new MemorySnapshotOptions(connectPanel);
    }

    @Override
    @NotNull
    public ControlPanel createPopup() {
        return createOptions();
    }

    static final class MemorySnapshotOptions extends ControlPanel {
        /**
         * Only the HPROF button is kept as a field. The native button needs none, because within
         * the shared ButtonGroup "not HPROF" means native.
         */
        @NotNull
        private final JRadioButton hprofButton;
        @NotNull
        private final SnapshotNamePanel pathPicker;

        public MemorySnapshotOptions(@NotNull ConnectPanel connectPanel) {
            super(connectPanel);
            InfoPanel leftPanel = new InfoPanel();
            LabeledComponent titledPanel = new LabeledComponent(getSettings(), "Capture memory snapshot", leftPanel, SettingKeys.MEMORY_SNAPSHOT);

            String description = "Memory snapshot represents the state of all objects in the Java heap.\n\nCapture the snapshot to find memory leaks or learn what objects retain the memory.";
            leftPanel.addText(description);
            leftPanel.addGap();

            JPanel rightPanel = new JPanel(new GridBagLayout());
            leftPanel.addComponent(rightPanel);

            JRadioButton nativeFormatButton = ComponentUtils.createRadioButton("Capture snapshot in Acme format");
            rightPanel.add(nativeFormatButton, new GridConstraints(0, 1, 1, 1, 0.0D, 0.0D, Anchor.NORTHWEST, FillMode.NONE, new Insets(0, 0, 0, 10)));

            // Each description label is indented by its button's text offset, so it lines up with
            // that button's text.
            JLabel recommended = new JLabel("Recommended in most cases.");
            rightPanel.add(recommended, new GridConstraints(0, 2, 1, 1, 0.0D, 0.0D, Anchor.NORTHWEST, FillMode.NONE, new Insets(10, ComponentUtils.getTextOffset(nativeFormatButton), 10, 10)));

            hprofButton = ComponentUtils.createRadioButton("Capture snapshot in HPROF format");
            rightPanel.add(hprofButton, new GridConstraints(0, 4, 1, 1, 0.0D, 0.0D, Anchor.NORTHWEST, FillMode.NONE, new Insets(0, 0, 0, 10)));

            MultilineLabel hprofDescription = new MultilineLabel("Faster and requires less resources.\nAcme-specific information will not be available: cpu, allocations, telemetry etc.");
            rightPanel.add(hprofDescription, new GridConstraints(0, 5, 1, 1, 0.0D, 0.0D, Anchor.NORTHWEST, FillMode.NONE, new Insets(10, ComponentUtils.getTextOffset(hprofButton), 0, 10)));

            ButtonGroup group = new ButtonGroup();
            group.add(nativeFormatButton);
            group.add(hprofButton);
            // Native format is preselected, so flags stay 1 unless the user switches to HPROF.
            nativeFormatButton.setSelected(true);

            AppResources resources = context.getMainFrame();
            pathPicker = new SnapshotNamePanel(resources, connectPanel.getSession());
            rightPanel.add(pathPicker, new GridConstraints(0, 6, 1, 1, 1.0D, 0.0D, Anchor.NORTHWEST, FillMode.BOTH, new Insets(15, 0, 0, 10)));

            add(titledPanel);
        }

        @Override
        protected void populate() {
        }
    }
}
