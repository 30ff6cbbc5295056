/*
 * Rescans the snapshot directories, then opens a dialog that lists the snapshots found, with an
 * extra button for any file outside the list. Confirming opens the selected row. With no row
 * selected, onOk throws a SnapshotException carrying a prompt instead of opening anything.
 */
package com.alvero.ae.snapshots;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.help.AppDirs;
import com.alvero.ui.DialogPanel;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.SnapshotException;

import java.awt.BorderLayout;

import javax.swing.JFileChooser;

/**
 * File > Open Snapshot...: the snapshots of the snapshot directories, and any other file.
 */
public final class OpenSnapshotAction extends ActionItem {
  @NotNull private final AppResources resources;

  public OpenSnapshotAction(@NotNull AppResources resources) {
    this.resources = resources;
    setTitle("Open Snapshot...{O}");
    setDescription("Open a snapshot file");
    setShortcut("control O");
  }

  @Override
  public void perform(@NotNull ComponentContext context) {
    // Rescanned before the panel is built, so the scan results are current when the dialog
    // appears.
    resources.getSnapshotManager().rescanSnapshotDirs();
    new OpenSnapshotDialog(new SnapshotsPanel(resources)).showDialog("Open Snapshot");
  }

  private static final class OpenSnapshotDialog extends DialogPanel {
    @NotNull private final SnapshotsPanel panel;

    OpenSnapshotDialog(@NotNull SnapshotsPanel panel) {
      this.panel = panel;
      add(panel, BorderLayout.CENTER);
      setFocusComponent(panel.getTable());
      // The confirm action is renamed to Open and also made the default action, so pressing Enter
      // confirms it.
      ActionItem open = createConfirmAction();
      open.setTitle("Open");
      setActions(open, new OpenOtherAction(), createCancelAction());
      setDefaultAction(open);
    }

    @Override
    public void onOk() {
      // A null selection means no row is chosen, which leads to the prompt below instead of an
      // open.
      SnapshotEntry entry = panel.getSelectedSnapshot();
      if (entry == null) {
        throw new SnapshotException("Select the snapshot to open");
      }
      panel.openSnapshot(entry.file);
    }

    private final class OpenOtherAction extends ActionItem {
      OpenOtherAction() {
        setTitle("Open Snapshot Not Listed Here...");
        needsContext = false;
      }

      @Override
      public void perform(@NotNull ComponentContext context) {
        // The chooser starts in the default snapshot directory; if it is canceled, nothing is
        // opened.
        JFileChooser chooser = new JFileChooser(AppDirs.getDefaultSnapshotDir());
        chooser.setDialogTitle("Open Snapshot");
        if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
          panel.openSnapshot(chooser.getSelectedFile());
        }
      }
    }
  }
}
