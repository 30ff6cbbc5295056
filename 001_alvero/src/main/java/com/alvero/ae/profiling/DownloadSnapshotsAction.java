package com.alvero.ae.profiling;

import collections.primitive.IntBitSet;
import com.alvero.app.AppResources;
import com.alvero.method.SnapshotLoadOptions;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.session.ProfilerSession;
import com.alvero.protocol.generated.ProtoDownloadableSnapshot;
import com.alvero.ui.InfoPanel;
import com.alvero.help.ProgressTask;
import com.alvero.help.SettingKeys;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ae.snapshots.SnapshotDownloadDialog;
import com.alvero.ae.snapshots.SnapshotEntry;
import com.alvero.ae.snapshots.SnapshotManager;
import com.alvero.util.MessageDialogs;

import java.util.ArrayList;
import java.util.List;

final class DownloadSnapshotsAction extends AbstractPopupItem {

    public DownloadSnapshotsAction(@NotNull ConnectPanel connectPanel) {
        super(connectPanel);
        setIcon(getIcons().toolbarDownloadIcon);
    }

    @Override
    public void perform(@NotNull ComponentContext ctx) {
        // The progress runner's result is cast back to the list that getDownloadableSnapshots
        // produced.
        @SuppressWarnings("unchecked") final List<ProtoDownloadableSnapshot> remote = (List<ProtoDownloadableSnapshot>) runWithProgress((monitor, task) -> session.getDownloadableSnapshots());
        if (remote == null) {
            Assertions.fail();
        }

        // An empty remote list stops the action here, before any local directory is rescanned.
        if (remote.isEmpty()) {
            MessageDialogs.showAbout("No snapshots to download");
            return;
        }

        List<ProtoDownloadableSnapshot> toDownload = new ArrayList<>();
        AppResources resources = connectPanel.getMainFrame();
        SnapshotLoadOptions openSettings = connectPanel.getAppModel().getConfig();

        // The monitor is made indeterminate, so no step count is shown during the scan.
        new ProgressTask("Analyzing Local Snapshots...", 1, progressMonitor -> {
            progressMonitor.setIndeterminate(true);

            SnapshotManager snapshotManager = resources.getSnapshotManager();
            // Directories are rescanned before their entries are read, so the set below is built
            // from a fresh scan.
            snapshotManager.rescanSnapshotDirs();

            // Each local entry's priority value goes into an int set, which the loop below tests
            // against each remote snapshot's digest.
            IntBitSet priorities = new IntBitSet();
            for (SnapshotEntry entry : snapshotManager.getSnapshotEntries()) {
                priorities.add(entry.priority);
            }

            // skip snapshots already present locally unless the flag forces downloading all of them
            for (ProtoDownloadableSnapshot snapshot : remote) {
                if (!ProfilerSession.ignoreLocalSnapshots && priorities.contains(snapshot.getSnapshotDigest())) {
                    continue;
                }
                toDownload.add(snapshot);
            }
        });

        // Even when the remote side offers snapshots, the same message as for an empty list
        // appears if every one was matched locally.
        if (toDownload.isEmpty()) {
            MessageDialogs.showAbout("No snapshots to download");
            return;
        }

        SnapshotDownloadDialog downloadDialog = new SnapshotDownloadDialog(resources.getRecentSnapshots(), toDownload);
        downloadDialog.showDialog("Download Snapshots");
        // If the dialog closes with nothing selected, nothing is downloaded. Otherwise the
        // selection goes to the shared downloader together with the app's load options.
        if (!downloadDialog.selectedSnapshots.isEmpty()) {
            resources.getSnapshotDownloader().download(session, downloadDialog.selectedSnapshots, openSettings);
        }
    }

    @NotNull
    public DownloadSnapshotsOptions createOptions() {
        return new DownloadSnapshotsOptions(connectPanel);
    }

    @Override
    @NotNull
    public ControlPanel createPopup() {
        return createOptions();
    }

    static final class DownloadSnapshotsOptions extends ControlPanel {

        public DownloadSnapshotsOptions(@NotNull ConnectPanel connectPanel) {
            super(connectPanel);

            InfoPanel panel = new InfoPanel();
            LabeledComponent titledPanel = new LabeledComponent(getSettings(), "Download remote snapshots", panel, SettingKeys.REMOTE_PROFILING);

            String description = "Download from the remote machine the snapshots missing on your local machine.\n\nUse this feature to access snapshots automatically created via triggers or the profiler API,\nor memory snapshots which you did not immediately download after you captured them.";
            panel.addText(description);

            add(titledPanel);
        }

        @Override
        protected void populate() {
        }
    }
}
