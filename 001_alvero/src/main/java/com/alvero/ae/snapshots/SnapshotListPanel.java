/*
 * Lays out the download dialog's body: a caption label above a scrollable tree table whose rows
 * come from a SnapshotTableModel built over the given snapshots. It returns either the table's
 * current selection or the model's full input list. Activating a row calls onOk on the enclosing
 * SnapshotDownloadDialog, so activation confirms the selection just as Download Selected does.
 */
package com.alvero.ae.snapshots;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.ProtoDownloadableSnapshot;
import com.alvero.swing.Ui;
import com.alvero.help.Anchor;
import com.alvero.help.ComponentUtils;
import com.alvero.help.FillMode;
import com.alvero.help.GridConstraints;
import com.alvero.ui.tree.ScrollableTree;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

final class SnapshotListPanel extends JPanel {

  @NotNull private final SnapshotTableModel tableModel;
  @NotNull private final TreeTable<ProtoDownloadableSnapshot> snapshotTable;

  public SnapshotListPanel(@NotNull List<? extends ProtoDownloadableSnapshot> snapshots) {
    super(new GridBagLayout());
    Ui.install(this);
    this.tableModel = new SnapshotTableModel(snapshots);
    this.snapshotTable =
        new TreeTableBuilder<ProtoDownloadableSnapshot>()
            .model(this.tableModel)
            .onActivate(
                tree -> {
                  // Activation confirms whatever is selected at that moment rather than only the
                  // activated row.
                  this.onSelectionChanged();
                  return true;
                })
            .withDefaults()
            .build();
    this.add(
        ComponentUtils.createLabel(
            "Choose remote snapshots to download",
            this.snapshotTable),
        new GridConstraints(
            0, 1, 1, 1, 0.0, 0.0, Anchor.WEST, FillMode.NONE, new Insets(0, 0, 5, 0)));
    ScrollableTree scrollTree = new ScrollableTree(this.snapshotTable);
    Dimension preferredSize = scrollTree.getPreferredSize();
    // Only the width is forced to 800 pixels, and the height keeps the value the scroll tree
    // computed.
    preferredSize.width = 800;
    scrollTree.setPreferredSize(preferredSize);
    this.add(
        scrollTree,
        new GridConstraints(0, 2, 1, 1, 1.0, 1.0, Anchor.CENTER, FillMode.BOTH));
  }

  private void onSelectionChanged() {
    // The panel must sit inside a SnapshotDownloadDialog, and if no such ancestor is found the
    // assertion fails.
    SnapshotDownloadDialog dialog = ComponentUtils.findAncestor(SnapshotDownloadDialog.class, this.snapshotTable);
    if (dialog == null) Assertions.fail();
    dialog.onOk();
  }

  @NotNull
  public JComponent getSnapshotComponent() {
    return this.snapshotTable;
  }

  @NotNull
  public List<? extends ProtoDownloadableSnapshot> getSelectedSnapshots() {
    // Contents follow the table's selection, so an empty selection yields an empty list, which
    // onOk rejects.
    return this.snapshotTable.getSelectedItems();
  }

  @NotNull
  public List<? extends ProtoDownloadableSnapshot> getAllSnapshots() {
    // Returns the model's reference to the constructor argument, which row selection does not
    // affect.
    return this.tableModel.snapshotList;
  }
}
