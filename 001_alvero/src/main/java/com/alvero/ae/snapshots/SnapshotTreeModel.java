/*
 * Builds the local snapshot tree from the SnapshotManager's entries, with Name, Annotation, Time
 * and Size columns. Each request for roots rebuilds nodesByGuid by grouping entries on their
 * header guid. When groupByApp is set, a non-empty guid shared by two or more entries becomes one
 * SessionGroup root whose children come from that map, and every other entry is a root of its own.
 * Group children, sizes and times are all read from nodesByGuid, so they reflect the latest
 * buildNodes call, and rows are keyed by group name or by entry file.
 */
package com.alvero.ae.snapshots;

import com.alvero.agent.AgentRegistry;
import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.method.SnapshotHeader;
import com.alvero.help.CellRenderer;
import com.alvero.help.Colors;
import com.alvero.help.IconRegistry;
import com.alvero.help.Spacing;
import com.alvero.ui.format.CountFormat;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.table.DataProvider.Alignment;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.util.FileUtils;
import com.alvero.util.IllegalIndexException;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

final class SnapshotTreeModel extends TreeModelBase {
  /**
   * Entries per header guid. The map is cleared and refilled on each buildNodes, and every group
   * lookup reads it.
   */
  @NotNull private final HashMap<String, ArrayList<SnapshotEntry>> nodesByGuid = new HashMap<>();
  /**
   * Used only to mark snapshot files that already have an agent open.
   */
  @NotNull private final AgentRegistry openedFiles;
  @NotNull private final SnapshotManager snapshotManager;
  /**
   * Read only in buildNodes, so a change takes effect the next time the roots are rebuilt.
   */
  boolean groupByApp;
  /**
   * Supplies the group icon, and is handed to a snapshot when the snapshot's own icon is needed.
   */
  @NotNull private final IconRegistry settings;

  public SnapshotTreeModel(@NotNull AppResources resources, boolean groupByApp) {
    super(SnapshotItem.EMPTY);
    this.openedFiles = resources.getAgentRegistry();
    this.snapshotManager = resources.getSnapshotManager();
    this.settings = resources.getIcons();
    this.groupByApp = groupByApp;
    this.addColumn(
        new ColumnBuilder<SnapshotItem>(
            "Name", new SnapshotTreeModel.NodeNameComparator(), new SnapshotTreeModel.FileColumn()));

    this.addColumn(new ColumnBuilder<SnapshotItem>(
        "Annotation",
        new SnapshotTreeModel.AnnotationComparator(),
        new SnapshotTreeModel.AnnotationColumn(),
        "Free-form text description stored directly in the snapshot file"));

    // Time is the main column, and groups and entries sort against each other through the same
    // getTime value.
    this.addMainColumn(new ColumnBuilder<>(
        "Time", Comparator.comparingLong(this::getTime),
        new SnapshotTreeModel.TimeColumn(),
        "Snapshot creation date/time"));

    this.addColumn(new ColumnBuilder<SnapshotItem>(
        "Size",
        Comparator.comparingLong(this::getSize),
        new CellRenderer<>() {
          {
            this.setAlignment(Alignment.RIGHT);
          }

          @Override
          protected void render(@NotNull ChangeEvent<? extends SnapshotItem> event) {
            long size = SnapshotTreeModel.this.getSize(event.value);
            // 1024 * 1024 is 1,048,576 bytes. A 500,000-byte entry shows "< 1 MB", while a group
            // of three 400,000-byte files totals 1,200,000 bytes and goes through formatLargeSize.
            this.appendText(size < 1024 * 1024 ? "< 1 MB" : CountFormat.formatLargeSize(size));
          }
        },
        "Snapshot file size"));
  }

  @NotNull
  protected SnapshotItem[] buildNodes() {
    // Clearing drops guids left over from the previous build, so removed snapshots do not linger
    // in groups.
    this.nodesByGuid.clear();

    for (SnapshotEntry entry : this.snapshotManager.getSnapshotEntries()) {
      String guid = entry.snapshot.header.getGuid();
      // Each guid gets its list the first time it is seen, and entries keep the manager's order
      // within that list.
      ArrayList<SnapshotEntry> items = this.nodesByGuid.computeIfAbsent(guid, k -> new ArrayList<>());
      items.add(entry);
    }

    ArrayList<SnapshotItem> items = new ArrayList<>();

    // HashMap iteration order is unspecified, so roots come out in no fixed order.
    this.nodesByGuid.forEach((guid, list) -> {
      // With groupByApp on, a guid held by three entries becomes one group. A guid held by one
      // entry, or the empty guid held by any number of entries, leaves those entries as roots.
      if (this.groupByApp && !guid.isEmpty() && list.size() > 1) {
        SnapshotHeader snapshot = list.getFirst().snapshot;
        // The group is built from the first entry's guid and app name, and its entries stay in
        // nodesByGuid as its children.
        items.add(new SessionGroup(snapshot.header.getGuid(), getAppName(list)));
      } else {
        items.addAll(list);
      }
    });

    return items.toArray(SnapshotItem.EMPTY);
  }

  @NotNull
  protected SnapshotItem[] getChildren(@NotNull SnapshotItem node) {
    if (node instanceof SessionGroup sessionGroup) {
      ArrayList<SnapshotEntry> list = this.nodesByGuid.get(sessionGroup.groupName);
      // Groups are made only for lists of two or more entries, so a smaller list here breaks that
      // rule and fails the assertion.
      if (list.size() <= 1) {
        Assertions.fail();
      }
      return list.toArray(new SnapshotEntry[0]);
    } else if (!(node instanceof SnapshotEntry)) {
      throw new IllegalIndexException(node);
    } else {
      // Entries are leaves.
      return SnapshotEntry.EMPTY;
    }
  }

  @NotNull
  public Object getNodeKey(@NotNull SnapshotItem node) {
    if (node instanceof SessionGroup sessionGroup) {
      return sessionGroup.groupName;
    } else {
      // Entries are keyed by their File, so the same file keeps its key across rebuilds, and any
      // other item is its own key.
      return node instanceof SnapshotEntry ? ((SnapshotEntry) node).file : node;
    }
  }

  private static String getAppName(ArrayList<SnapshotEntry> list) {
    // Always holds when called from buildNodes, because each list there starts with the entry that
    // created it.
    Assertions.check(!list.isEmpty());
    return list.getFirst().snapshot.header.getAppName();
  }

  private long getSize(@NotNull SnapshotItem node) {
    if (node instanceof SnapshotEntry entry) {
      // File.length() returns 0 for a missing file, so such an entry counts as zero bytes, both
      // here and in group totals.
      return entry.file.length();
    } else if (node instanceof SessionGroup sessionGroup) {
      long total = 0L;
      for (SnapshotEntry entry : this.nodesByGuid.get(sessionGroup.groupName)) {
        total += entry.file.length();
      }

      return total;
    } else {
      return 0L;
    }
  }

  // For a group, the earliest non-zero time of its snapshots
  private long getTime(@NotNull SnapshotItem node) {
    if (node instanceof SnapshotEntry entry) {
      return entry.timestamp;
    } else if (node instanceof SessionGroup sessionGroup) {
      // For example, timestamps 0, 300 and 200 give 200, and a group whose entries all have 0
      // gives 0.
      long min = 0L;
      for (SnapshotEntry entry : this.nodesByGuid.get(sessionGroup.groupName)) {
        long time = entry.timestamp;
        // A min of 0 means "nothing taken yet"; a time of 0 is unknown and never taken.
        if (time != 0L && (min == 0L || min > time)) {
          min = time;
        }
      }

      return min;
    } else {
      return 0L;
    }
  }

  @Override
  @NotNull
  public Object getKey(@NotNull Object node) {
    // The cast relies on every root and child built by this model being a SnapshotItem.
    return this.getNodeKey((SnapshotItem) node);
  }

  @Override
  @NotNull
  protected Object[] getChildNodes(@NotNull Object node) {
    return this.getChildren((SnapshotItem) node);
  }

  @Override
  @NotNull
  protected Object[] getRootNodes() {
    return this.buildNodes();
  }

  private static final class NodeNameComparator implements Comparator {
    private NodeNameComparator() {}

    /**
     * Groups sort by groupKey and entries by file name, so groups and single entries interleave by
     * name, and any other type throws.
     */
    private String getSortName(SnapshotItem node) {
      if (node instanceof SessionGroup) {
        return ((SessionGroup) node).groupKey;
      } else if (node instanceof SnapshotEntry) {
        return ((SnapshotEntry) node).getFileName();
      } else {
        throw new IllegalIndexException(node);
      }
    }

    public int compareNames(SnapshotItem node1, SnapshotItem node2) {
      return this.getSortName(node1).compareToIgnoreCase(this.getSortName(node2));
    }

    @Override
    public int compare(Object item1, Object item2) {
      return this.compareNames((SnapshotItem) item1, (SnapshotItem) item2);
    }
  }

  private static final class AnnotationComparator implements Comparator {
    private AnnotationComparator() {}

    @NotNull
    private String getAnnotationText(SnapshotItem node) {
      if (node instanceof SessionGroup) {
        // The empty string for groups makes them sort ahead of every annotated entry in ascending
        // order.
        return "";
      } else if (node instanceof SnapshotEntry) {
        return ((SnapshotEntry) node).getAnnotation();
      } else {
        throw new IllegalIndexException(node);
      }
    }

    public int compareAnnotations(SnapshotItem o1, SnapshotItem o2) {
      return this.getAnnotationText(o1).compareToIgnoreCase(this.getAnnotationText(o2));
    }

    @Override
    public int compare(Object item1, Object item2) {
      return this.compareAnnotations((SnapshotItem) item1, (SnapshotItem) item2);
    }
  }

  private static final class AnnotationColumn extends CellRenderer<SnapshotItem> {
    private AnnotationColumn() {}

    @Override
    protected void render(@NotNull ChangeEvent<? extends SnapshotItem> event) {
      SnapshotItem node = event.value;
      if (node instanceof SessionGroup) {
        // A group has no annotation of its own, as its comparator says.
      } else if (node instanceof SnapshotEntry) {
        SnapshotEntry entry = (SnapshotEntry) node;
        String annotation = entry.getAnnotation();
        // An empty annotation leaves the cell blank.
        if (!annotation.isEmpty()) {
          this.appendText(annotation);
        }

      } else {
        throw new IllegalIndexException(node);
      }
    }
  }

  private final class TimeColumn extends CellRenderer<SnapshotItem> {
    public TimeColumn() {
      this.setAlignment(Alignment.RIGHT);
    }

    @Override
    protected void render(@NotNull ChangeEvent<? extends SnapshotItem> event) {
      SnapshotItem node = event.value;
      // A group whose entries all have time 0 gets 0 here, which is passed to formatTime
      // unchanged.
      long time = SnapshotTreeModel.this.getTime(node);
      this.appendText(CountFormat.formatTime(time));
    }
  }

  private final class FileColumn extends CellRenderer<SnapshotItem> {
    /**
     * Each icon is looked up once per renderer and then reused, so every regular file shows the
     * system icon of the first regular file rendered, and the same holds for folders and archives.
     */
    @Nullable2 private Icon fileIcon;
    @Nullable2 private Icon folderIcon;
    @Nullable2 private Icon archiveIcon;

    @Override
    protected void render(@NotNull ChangeEvent<? extends SnapshotItem> event) {
      SnapshotItem node = event.value;
      if (node instanceof SessionGroup sessionGroup) {
        // A group row shows the settings' start icon and its groupKey in place of a file name.
        this.appendIcon(SnapshotTreeModel.this.settings.primaryStartIcon);
        this.appendGap(Spacing.SMALL);
        this.appendStyled(sessionGroup.groupKey, Colors.NORMAL);
      } else if (node instanceof SnapshotEntry entry) {
        File file = entry.file;
        // Files that already have an agent get a highlighted "[Opened]" prefix.
        if (SnapshotTreeModel.this.openedFiles.hasAgentFor(file)) {
          this.appendStyled("[Opened]", Colors.HIGHLIGHT);
          this.appendGap(Spacing.SMALL);
        }

        // The first matching test wins, so a file that passes isRegularFile never reaches the
        // isArchive branch.
        if (FileUtils.isRegularFile(file)) {
          Icon icon = this.fileIcon;
          if (icon == null) {
            this.fileIcon = FileSystemView.getFileSystemView().getSystemIcon(file);
            icon = this.fileIcon;
          }

          this.appendIcon(icon);
        } else if (FileUtils.isDirectory(file)) {
          Icon icon = this.folderIcon;
          if (icon == null) {
            this.folderIcon = FileSystemView.getFileSystemView().getSystemIcon(file);
            icon = this.folderIcon;
          }

          this.appendIcon(icon);
        } else if (FileUtils.isArchive(file)) {
          Icon icon = this.archiveIcon;
          if (icon == null) {
            this.archiveIcon = FileSystemView.getFileSystemView().getSystemIcon(file);
            icon = this.archiveIcon;
          }

          this.appendIcon(icon);
        } else {
          // An entry that is neither a regular file, a folder nor an archive takes the icon the
          // snapshot picks from the settings.
          this.appendIcon(entry.snapshot.getIcon(SnapshotTreeModel.this.settings));
        }

        this.appendGap(Spacing.SMALL);
        this.appendText(entry.file.getName());
        // The full display path is set as the tooltip only during interactive rendering.
        if (event.interactive) {
          event.tooltip = FileUtils.getDisplayPath(file);
        }
      } else {
        throw new IllegalIndexException(node);
      }
    }
  }
}
