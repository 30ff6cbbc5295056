/*
 * Toolbar popup item that writes the session's profiling data to a snapshot file and then opens
 * that file. perform reads the chosen name from the popup's SnapshotNamePanel. saveSnapshot builds
 * a header from the agent info, hands the data and target path to SnapshotFileWriter, and passes
 * the returned file to SnapshotOpener with the app's load options. perform casts getPopup() to
 * PerformanceSnapshotOptions, so the popup must come from createPopup before the action runs.
 */
package com.alvero.ae.profiling;

import com.alvero.app.AppResources;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.annotations.NotNull;
import com.alvero.method.ProfilingSession;
import com.alvero.method.snapshot.writer.SnapshotFileWriter;
import com.alvero.protocol.generated.GetAgentInfoResponse;
import com.alvero.protocol.generated.SnapshotHeaderProto;
import com.alvero.help.AppDirs;
import com.alvero.help.ComponentUtils;
import com.alvero.help.PanelBuilder;
import com.alvero.help.SettingKeys;
import com.alvero.ui.MacroActions;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.TextUtils;

import java.io.File;

import javax.swing.JLabel;

final class CapturePerformanceSnapshotAction extends AbstractPopupItem {

    public CapturePerformanceSnapshotAction(@NotNull ConnectPanel connectPanel) {
        super(connectPanel);
        setIcon(getIcons().toolbarCpuSaveIcon);
    }

    @Override
    public void update(@NotNull ComponentContext ctx) {
        // The item is enabled on every update, whatever the context holds.
        setEnabled(true);
    }

    @Override
    public void perform(@NotNull ComponentContext ctx) {
        PerformanceSnapshotOptions options = (PerformanceSnapshotOptions) getPopup();
        String path = options.pathPicker.getFileName();
        ProfilingSession session = connectPanel.getAppModel().getSession();
        saveSnapshot(session, path);
    }

    private void saveSnapshot(@NotNull ProfilingSession session, @NotNull String path) {
        // Agent info feeds both the header fields and the default name format for the file.
        GetAgentInfoResponse agentInfo = this.session.getAgentInfo();

        // The creation time is the local wall-clock time at capture, in milliseconds.
        SnapshotHeaderProto header = SnapshotHeaderProto.newBuilder()
                .setAppName(agentInfo.getAppName())
                .setPlatform(agentInfo.getPlatform())
                .setCreationTimeMs(System.currentTimeMillis())
                .setGuid(agentInfo.getGuid())
                .setSessionSearchId(agentInfo.getSessionSearchId())
                .build();

        // The file name is the picker's text, falling back through TextUtils.orDefault to the
        // agent's snapshot name format. It is expanded by MacroActions against the agent info and
        // resolved under the default snapshot directory. The writer returns the file it wrote, and
        // that file is what gets opened below.
        File snapshotPath = SnapshotFileWriter.write(
                session,
                new File(AppDirs.getDefaultSnapshotDir(), MacroActions.expand(TextUtils.orDefault(path, agentInfo.getSnapshotNameFormat()), agentInfo)).getPath(),
                header,
                agentInfo.getPid());

        SnapshotLoadOptions openSettings = connectPanel.getAppModel().getConfig();
        // The written file is opened right away with the app's current load options.
        new SnapshotOpener(connectPanel.getMainFrame(), this.session, openSettings).open(snapshotPath);
    }

    @NotNull
    public PerformanceSnapshotOptions createOptions() {
        return new PerformanceSnapshotOptions(connectPanel);
    }

    @Override
    @NotNull
    public ControlPanel createPopup() {
        return createOptions();
    }

    static final class PerformanceSnapshotOptions extends ControlPanel {
        @NotNull
        private final SnapshotNamePanel pathPicker;

        public PerformanceSnapshotOptions(@NotNull ConnectPanel connectPanel) {
            super(connectPanel);
            PanelBuilder panel = new PanelBuilder();

            JLabel descriptionLabel = ComponentUtils.createLabel("Save the profiling results to a file that can be opened in the future.\n\nThe capture is also needed to comprehensively analyze CPU profiling results,\nbecause live views provide only basic information.", null);
            panel.add(descriptionLabel).setBottomGap(10);

            AppResources resources = context.getMainFrame();
            pathPicker = new SnapshotNamePanel(resources, connectPanel.getSession());
            panel.addFilled(pathPicker).setGap(10).setBottomGap(10);

            add(new LabeledComponent(getSettings(), "Capture performance snapshot", panel.build(), SettingKeys.CPU_PROFILING));
        }

        @Override
        protected void populate() {
        }
    }
}
