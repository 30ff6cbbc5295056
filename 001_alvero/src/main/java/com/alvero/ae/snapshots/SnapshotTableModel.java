/*
 * Supplies a flat table of remote snapshots in which every snapshot in the given list becomes a
 * root row, shown with Name, Time and Size columns. The constructor keeps the caller's list as
 * snapshotList and copies its items into a private ArrayList. getRootNodes hands the base class a
 * fresh array built from that copy, and rows are identified by each snapshot's digest.
 */
package com.alvero.ae.snapshots;

import com.alvero.annotations.NotNull;
import com.alvero.protocol.generated.ProtoDownloadableSnapshot;
import com.alvero.help.CellRenderer;
import com.alvero.help.Colors;
import com.alvero.help.Spacing;
import com.alvero.ui.format.CountFormat;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.util.IllegalIndexException;
import com.alvero.util.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class SnapshotTableModel extends TreeModelBase {

  @NotNull private final ArrayList<ProtoDownloadableSnapshot> snapshots = new ArrayList<>();
  @NotNull final List<? extends ProtoDownloadableSnapshot> snapshotList;

  public SnapshotTableModel(@NotNull List<? extends ProtoDownloadableSnapshot> snapshotList) {
    super(new ProtoDownloadableSnapshot[0]);
    this.snapshotList = snapshotList;
    // The copy is taken once, here. Later changes to the caller's list reach getAllSnapshots
    // through snapshotList but do not reach the root rows.
    this.refreshSnapshots();
    this.addColumn(
        new ColumnBuilder<>(
            "Name", new SnapshotNameComparator(), new NameColumn()));
    // Time is the main column and sorts by the raw last-modified milliseconds.
    this.addMainColumn(new ColumnBuilder<>(
        "Time", Comparator.comparingLong(ProtoDownloadableSnapshot::getLastModifiedMs), new TimeColumn(),
        "Snapshot creation date/time"));
    this.addColumn(
        new ColumnBuilder<ProtoDownloadableSnapshot>(
            "Size",
            Comparator.comparingLong(ProtoDownloadableSnapshot::getSnapshotFileSize),
            new CellRenderer<ProtoDownloadableSnapshot>() {
              @Override
              protected void render(@NotNull ChangeEvent<? extends ProtoDownloadableSnapshot> event) {
                this.appendText(CountFormat.formatSize(event.value.getSnapshotFileSize()));
              }
            },
            "Snapshot file size"));

  }

  private void refreshSnapshots() {
    // Clearing first keeps a repeated call from adding the same snapshots twice.
    this.snapshots.clear();
    this.snapshots.addAll(this.snapshotList);
  }

  @NotNull
  protected ProtoDownloadableSnapshot[] getSnapshotArray() {
    // Builds a new array on every call, so callers cannot alter the internal list through it.
    return this.snapshots.toArray(new ProtoDownloadableSnapshot[0]);
  }

  @NotNull
  public Object getDigest(@NotNull ProtoDownloadableSnapshot snapshot) {
    return snapshot.getSnapshotDigest();
  }

  @Override
  public @NotNull Object getKey(@NotNull Object node) {
    // The cast holds because every root this model returns is a ProtoDownloadableSnapshot. Two
    // snapshots with equal digests would get the same key.
    return this.getDigest((ProtoDownloadableSnapshot) node);
  }

  @Override
  @NotNull
  protected Object[] getRootNodes() {
    return this.getSnapshotArray();
  }

  private static final class SnapshotNameComparator implements Comparator<Object> {
    private SnapshotNameComparator() {}

    /**
     * Groups sort by groupKey and snapshots by full path, and any other node type throws.
     */
    private String getSortKey(Object node) {
      if (node instanceof SessionGroup) {
        return ((SessionGroup) node).groupKey;
      } else if (node instanceof ProtoDownloadableSnapshot) {
        return ((ProtoDownloadableSnapshot) node).getSnapshotPath();
      } else {
        throw new IllegalIndexException(node);
      }
    }

    @Override
    public int compare(Object node1, Object node2) {
      // Case is ignored, so "data/x" sorts before "Logs/y" even though plain compareTo would put
      // the uppercase letter first.
      return this.getSortKey(node1).compareToIgnoreCase(this.getSortKey(node2));
    }
  }

  private static final class NameColumn extends CellRenderer<ProtoDownloadableSnapshot> {
    @Override
    protected void render(@NotNull ChangeEvent<? extends ProtoDownloadableSnapshot> event) {
      ProtoDownloadableSnapshot item = event.value;

      String path = item.getSnapshotPath();
      // Both forward slash and backslash end the name, but only a trailing backslash is stripped
      // from the folder, so a forward-slash path keeps its final slash in the folder text.
      String name = TextUtils.lastSegment(path, "/\\");
      String folder = TextUtils.removeSuffix(TextUtils.removeSuffix(path, name), "\\");

      // The cell reads the name, a small gap, then the folder in gray parentheses, and a path that
      // is only a name gives empty parentheses.
      this.appendText(name);
      this.appendGap(Spacing.SMALL);
      this.appendStyled("(", Colors.GRAYED);
      this.appendStyled(folder, Colors.GRAYED);
      this.appendStyled(")", Colors.GRAYED);
    }
  }

  private static final class TimeColumn extends CellRenderer<ProtoDownloadableSnapshot> {

    private void appendTime(long ms) {
      this.appendText(CountFormat.formatTime(ms));
    }

    @Override
    protected void render(@NotNull ChangeEvent<? extends ProtoDownloadableSnapshot> event) {
      ProtoDownloadableSnapshot node = event.value;
      this.appendTime(node.getLastModifiedMs());
    }
  }
}
