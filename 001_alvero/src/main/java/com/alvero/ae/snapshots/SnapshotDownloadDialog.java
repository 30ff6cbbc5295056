/*
 * Shows the given remote snapshots in a SnapshotListPanel and records in selectedSnapshots which
 * ones to download, for the caller to read after the dialog closes. Download Selected, activating
 * a row in the list, and Download All each set that field and then close with result 0, and
 * disposing the dialog notifies the session.
 */
package com.alvero.ae.snapshots;

import com.alvero.annotations.NotNull;
import com.alvero.method.RecentSnapshots;
import com.alvero.protocol.generated.ProtoDownloadableSnapshot;
import com.alvero.ui.DialogPanel;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.SnapshotException;

import java.awt.BorderLayout;
import java.util.List;

public final class SnapshotDownloadDialog extends DialogPanel {

  @NotNull private final RecentSnapshots session;
  @NotNull private final SnapshotListPanel snapshotPanel;
  /**
   * Holds an empty immutable list until one of the two download paths assigns it.
   */
  @NotNull public List<? extends ProtoDownloadableSnapshot> selectedSnapshots = List.of();

  public SnapshotDownloadDialog(
      @NotNull RecentSnapshots session, @NotNull List<? extends ProtoDownloadableSnapshot> snapshots) {
    this.session = session;
    this.snapshotPanel = new SnapshotListPanel(snapshots);
    this.add(snapshotPanel, BorderLayout.CENTER);
    this.setFocusComponent(this.snapshotPanel.getSnapshotComponent());

    ActionItem downloadSelected = createConfirmAction();
    downloadSelected.setTitle("Download Selected");
    downloadSelected.setEnabled(true);

    ActionItem downloadAll = new DownloadAllAction();
    downloadAll.setEnabled(true);

    ActionItem cancel = createCancelAction();

    this.setActions(downloadSelected, downloadAll, cancel);
  }

  @Override
  public void onOk() {
    selectedSnapshots = snapshotPanel.getSelectedSnapshots();
    // The field is overwritten before the check, so an empty selection leaves it empty and throws
    // instead of closing.
    if (selectedSnapshots.isEmpty()) {
      throw new SnapshotException("Please select snapshot to download");
    }

    closeWithResult(0);
  }

  private final class DownloadAllAction extends ActionItem {

    public DownloadAllAction() {
      this.setTitle("Download All");
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
      // Takes the very list passed to the constructor, in the caller's order, rather than only the
      // rows the user marked.
      selectedSnapshots = snapshotPanel.getAllSnapshots();
      closeWithResult(0);
    }
  }

  @Override
  public void onDispose() {
    // The session is notified before the base class disposes the panel.
    session.notifyChanged();
    super.onDispose();
  }
}
