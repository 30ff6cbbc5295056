/*
 * Builds a Swing panel that lists snapshot files in a tree table, optionally grouped under session
 * nodes, with a toolbar of per-snapshot actions and two preference checkboxes. The constructor
 * wires a SnapshotTreeModel into the table, and the delete, rename, annotate and extract actions
 * all follow one order: change files on disk, ask the snapshot manager to rescan its directories,
 * then reload the table. Selection is read through getSelectedSnapshot, which yields one
 * SnapshotEntry or null, or through getSelectedSnapshots, which also expands selected group nodes
 * into their entries. Opening a snapshot needs an enclosing DialogPanel, whose close is handed to
 * the loader as a callback.
 */
package com.alvero.ae.snapshots;

import com.alvero.StringBuilders;
import com.alvero.swing.Ui;
import com.alvero.actions.ActionFactory;
import com.alvero.actions.SnapshotLoader;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.layout.WindowCorner;
import com.alvero.ui.layout.WindowLayouts;
import com.alvero.ui.tree.ScrollableTree;
import com.alvero.help.treetable.TreeWalker;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;
import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.g.allocation.DominatorInput;
import com.alvero.method.allocation.PerformanceExtraction;
import com.alvero.help.ActionButton;
import com.alvero.help.Anchor;
import com.alvero.ui.AnnotationEditor;
import com.alvero.help.AppDirs;
import com.alvero.ui.DialogPanel;
import com.alvero.help.ClipboardUtil;
import com.alvero.help.ComponentUtils;
import com.alvero.help.FillMode;
import com.alvero.ui.FilterManager;
import com.alvero.help.GridConstraints;
import com.alvero.help.PanelBuilder;
import com.alvero.help.PopupMenus;
import com.alvero.ui.PreferenceBinder;
import com.alvero.ui.SystemFileManager;
import com.alvero.ui.ToolbarPanel;
import com.alvero.method.RecentSnapshots;
import com.alvero.method.SnapshotFiles;
import com.alvero.licensing.License;
import com.alvero.settings.BooleanSetting;
import com.alvero.settings.Settings;
import com.alvero.ui.context.ComponentContext;
import com.alvero.util.FileDeleter;
import com.alvero.util.FileUtils;
import com.alvero.util.IllegalIndexException;
import com.alvero.util.MessageDialogs;
import com.alvero.util.SnapshotException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Panel listing the snapshot files found in the known snapshot directories.
 */
public final class SnapshotsPanel extends JPanel {
    /**
     * Source of settings, options, the snapshot manager, the recent-snapshots list, filters and
     * the license used by the actions below.
     */
    @NotNull final AppResources session;
    /**
     * Shared with the table; the grouping checkbox flips its groupByApp flag in place instead of
     * building a new model.
     */
    @NotNull final SnapshotTreeModel snapshotModel;
    @NotNull final TreeTable<SnapshotItem> snapshotTable;

    public SnapshotsPanel(@NotNull AppResources session) {
        super(new GridBagLayout());
        this.session = session;
        final Settings settings = session.getSettings();
        // Persisted preference that defaults to true; it is read once here for the initial tree
        // shape and bound to the checkbox further down.
        BooleanSetting groupSetting = new BooleanSetting(settings, "sessions.group-snapshots-by-session", true);
        Ui.install(this);

        boolean groupBySessionName = groupSetting.get();
        snapshotModel = new SnapshotTreeModel(session, groupBySessionName);

        // Activation ignores the passed item and reopens whatever is selected, so activating a
        // group node does nothing. Root visibility starts equal to the grouping flag, and the
        // checkbox listener keeps the two in step.
        snapshotTable = new TreeTableBuilder<SnapshotItem>()
                .model(snapshotModel)
                .emptyText("No snapshot files to show")
                .onActivate(item -> openSelected())
                .withSelection()
                .rootVisible(groupBySessionName)
                .build();

        WindowLayouts.instance().place(snapshotTable, WindowCorner.WINDOW_BOTTOM_LEFT_CORNER_OUTER)
                .attach(snapshotTable, 0);

        PopupMenus.install(snapshotTable, ActionFactory.create(ActionFactory.ActionType.EXPAND_COLLAPSE_ALL));

        // add toolbar
        ToolbarPanel toolbar = new ToolbarPanel();
        toolbar.add(ComponentUtils.createLabel("Snapshots found in {S}", snapshotTable));
        // The message is rebuilt on every press, so directories added during the session show up.
        // They are numbered from 1: with two directories the text ends with "1) <first>" and "2)
        // <second>".
        toolbar.add(new ActionButton(
                "snapshot directories",
                "View snapshot directories",
                event -> {
                    StringBuilder text = StringBuilders.create();
                    text.append("")
                            .append("Snapshots are detected in the following directories:\n\n")
                            .append("• Default snapshot directory " + FileUtils.getDisplayPath(AppDirs.getDefaultSnapshotDir()) + "\n")
                            .append("• When you connect to application configured to create snapshots in non-default directory, the directory is added\n")
                            .append("• When you open snapshot via \"Open Snapshot Not Listed Here...\", its directory is added\n\n");
                    String[] snapshotDirs = session.getSnapshotManager().getSnapshotDirs(true);
                    for (int i = 0; i < snapshotDirs.length; i++) {
                        text.append(i + 1).append(") ").append(snapshotDirs[i]).append("\n");
                    }
                    MessageDialogs.showInformation(text.toString(), "Snapshot Directories");
                }));
        toolbar.addText(":");
        add(toolbar,
                new GridConstraints(0, 0, 1, 1, 0.0, 0.0, Anchor.WEST, FillMode.NONE,
                        new Insets(0, 0, 5, 0)));

        // snapshot tree view
        ScrollableTree scrollable = new ScrollableTree(snapshotTable);
        final Dimension preferredSize = scrollable.getPreferredSize();
        // Widens the preferred width by twice the pixel width of twelve 'W' glyphs in the table
        // font. For example, at 10 px per 'W' the scroll pane asks for 240 px more than the tree
        // alone needs.
        preferredSize.width += 2 * snapshotTable.getFontMetrics(snapshotTable.getFont()).stringWidth("WWWWWWWWWWWW");
        scrollable.setPreferredSize(preferredSize);
        DeleteAction deleteAction = new DeleteAction();
        // The same DeleteAction instance is also placed in the toolbar group below, so the Delete
        // key and the button share one enablement check; the key works while focus is anywhere
        // inside this panel.
        registerKeyboardAction(deleteAction, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        add(ClipboardUtil.addToolbar(
                scrollable,
                10,
                new ActionGroup(
                        deleteAction,
                        new RenameAction(),
                        new AnnotateAction(),
                        new HighlightAction(),
                        new CopyPathAction(),
                        new ExtractPerformanceAction()
                )),
                new GridConstraints(0, 1, 1, 1, 1.0, 1.0, Anchor.CENTER, FillMode.BOTH));

        PanelBuilder panel = new PanelBuilder(2, 10);
        panel.add(PreferenceBinder.bind(
                ComponentUtils.checkBox("Group snapshots by session{G}"),
                groupSetting,
                value -> {
                    snapshotModel.groupByApp = value;
                    snapshotTable.reload();
                    snapshotTable.setRootVisible(value);
                }));

        JCheckBox deobfuscate = ComponentUtils.checkBox("Configure deobfuscator before opening a snapshot{o}");
        panel.add(deobfuscate);
        PreferenceBinder.bind(
                deobfuscate,
                session.getOptions().deobfuscatorEnabled
        );
        add(panel.build(),
                new GridConstraints(0, 3, 1, 1, 0.0, 0.0, Anchor.WEST, FillMode.NONE,
                        new Insets(5, 0, 3, 0)));

        // First population of the table, done after the model, toolbar and listeners are all in
        // place.
        snapshotTable.reload();
    }

    /**
     * Returns true only when the selection is a single SnapshotEntry; a group node or an empty
     * selection opens nothing and returns false.
     */
    private boolean openSelected() {
        SnapshotEntry entry = getSelectedSnapshot();
        if (entry != null) {
            openSnapshot(entry.file);
            return true;
        }
        return false;
    }

    /**
     * The panel must sit inside a DialogPanel. The loader's callback closes that dialog with code
     * 0.
     */
    final void openSnapshot(File file) {
        // The dialog is looked up from the table on each call, so the panel must already be
        // attached inside a DialogPanel when a snapshot is opened.
        DialogPanel baseDialog = ComponentUtils.findAncestor(DialogPanel.class, snapshotTable);
        if (baseDialog == null) {
            Assertions.fail();
        }
        // The loader receives a callback that closes the enclosing dialog with result 0; the
        // dialog itself is not closed here.
        SnapshotLoader.open(session, file, () -> baseDialog.closeWithResult(0));
    }

    public final JComponent getTable() {
        return snapshotTable;
    }

    /**
     * Returns the table's selected item only when it is a SnapshotEntry; a SessionGroup or no
     * selection gives null, which is what the single-file actions use for enablement.
     */
    @Nullable
    public final SnapshotEntry getSelectedSnapshot() {
        final Object obj = snapshotTable.getSelectedItem();
        return obj instanceof SnapshotEntry ? (SnapshotEntry) obj : null;
    }

    /**
     * Collects entries from a selection that may mix entries and group nodes. The HashSet adds an
     * entry once even when it is reached both directly and through its selected group, as long as
     * both paths give equal SnapshotEntry values.
     */
    @NotNull
    private Collection<SnapshotEntry> getSelectedSnapshots() {
        ArrayList<SnapshotItem> selected = snapshotTable.getSelectedItems();
        Set<SnapshotEntry> entries = new HashSet<>(selected.size());
        for (SnapshotItem item : selected) {
            if (item instanceof SnapshotEntry) {
                entries.add((SnapshotEntry) item);
            } else if (item instanceof SessionGroup) {
                // Every child of a group is cast to SnapshotEntry, so groups must hold only
                // entries; any other child type fails the cast.
                for (SnapshotItem child : (SnapshotItem[]) snapshotModel.childrenOf(item)) {
                    entries.add((SnapshotEntry) child);
                }
            } else {
                // Any selected item other than an entry or a group is rejected with
                // IllegalIndexException rather than skipped.
                throw new IllegalIndexException(item);
            }
        }
        return entries;
    }

    /**
     * Edits only the part before the last dot and keeps the extension: "heap.2.snap" shows
     * "heap.2" and keeps ".snap", while a name without a dot gets no extension. Returns null on
     * cancel. The main file is renamed first, so a failed rename throws before the sidecar or the
     * recent list is touched. The sidecar's rename result is ignored, so a sidecar that fails to
     * move does not undo the main rename.
     */
    @Nullable
    public static File renameSnapshotFile(@NotNull RecentSnapshots recentSnapshots, @NotNull File fileToRename) {
        final RenameDialog dialog = new RenameDialog();
        String fileName = fileToRename.getName();
        final int pos = fileName.lastIndexOf('.');
        String ext = "";
        if (pos != -1) {
            ext = fileName.substring(pos);
            fileName = fileName.substring(0, pos);
        }
        dialog.fileNameField.setText(fileName);
        if (!dialog.showDialog("Rename Snapshot File").isConfirmed()) {
            return null;
        }
        fileName = ComponentUtils.getText(dialog.fileNameField);
        // Rejects names that contain a path separator: for "a/b", getName() returns "b", which
        // differs from the input.
        if (!new File(fileName).getName().equals(fileName)) {
            throw new SnapshotException("Invalid file name");
        }
        File newSnapshotFile = new File(fileToRename.getParent(), fileName + ext);
        if (!fileToRename.renameTo(newSnapshotFile)) {
            throw new SnapshotException("Rename failed");
        }
        // The index file derived from the old path is moved to the path derived from the new name,
        // but only when it exists as a regular file.
        File indexFile = DominatorInput.sidecar(fileToRename);
        if (indexFile.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            indexFile.renameTo(DominatorInput.sidecar(newSnapshotFile));
        }
        recentSnapshots.renameSnapshot(fileToRename, newSnapshotFile);
        return newSnapshotFile;
    }

    /**
     * Single-field dialog. The field must be reachable from renameSnapshotFile, which fills and
     * reads it around showDialog.
     */
    private static final class RenameDialog extends DialogPanel {
        private final JTextField fileNameField;

        public RenameDialog() {
            JPanel editor = new JPanel(new GridBagLayout());
            editor.add(new JLabel("File name:"),
                    new GridConstraints(0, 0, 1, 1, 0.0, 0.0, Anchor.WEST, FillMode.NONE));
            fileNameField = ClipboardUtil.createTextField();
            // Fixes the width at 400 px and keeps the field's own preferred height.
            fileNameField.setPreferredSize(new Dimension(400, fileNameField.getPreferredSize().height));
            editor.add(fileNameField,
                    new GridConstraints(0, 1, 1, 1, 1.0, 0.0, Anchor.WEST, FillMode.HORIZONTAL,
                            new Insets(3, 0, 0, 0)));
            add(editor, BorderLayout.CENTER);
            setFocusComponent(fileNameField);
        }

        /**
         * Throwing before super.onOk means an empty name never reaches confirmation. A file such
         * as ".snap" has an empty base name and lands here unless the user types one.
         */
        @Override
        public void onOk() {
            if (ComponentUtils.getText(fileNameField).isEmpty()) {
                throw new SnapshotException("File name cannot be empty");
            }
            super.onOk();
        }
    }

    final class ExtractPerformanceAction extends ActionItem {
        public ExtractPerformanceAction() {
            setTitle("Extract Performance Snapshot{E}");
            setDescription("Extract performance snapshot from selected memory snapshot");
            // Enablement is computed in update() from the panel's own selection instead of the
            // generic selection requirement; the other actions here do the same.
            setSelectionRequired(false);
        }

        @Override
        public void perform(@NotNull ComponentContext context) {
            SnapshotEntry entry = getSelectedSnapshot();
            if (entry == null) {
                Assertions.fail();
            }
            File file = entry.file;
            FilterManager filterManager = session.getFilterManager();
            License license = session.getLicenseManager().getLicense();
            // The extraction object is not stored; onExtracted is the hook through which the new
            // file comes back into this panel.
            new PerformanceExtraction(filterManager, file, entry.snapshot, license) {
                @Override
                protected void onExtracted(@NotNull File extracted) {
                    final SnapshotManager snapshotManager = session.getSnapshotManager();
                    // Rescan must come before reload, and reload before the walk, so that the
                    // extracted file exists as a node when the tree is searched.
                    snapshotManager.rescanSnapshotDirs();
                    snapshotTable.reload();

                    // select the extracted snapshot in the tree and stop searching once found
                    new TreeWalker(snapshotModel) {
                        @Override
                        protected boolean visit(@NotNull Object o) {
                            // Returning false from visit tells the walker to stop, which happens
                            // on the first entry whose file matches the extracted one.
                            return matchesFile((SnapshotItem) o);
                        }

                        protected boolean matchesFile(@NotNull SnapshotItem obj) {
                            if (obj instanceof SnapshotEntry && FileUtils.isSameFile(extracted, ((SnapshotEntry) obj).file)) {
                                snapshotTable.select((SnapshotEntry) obj);
                                return false;
                            }
                            return true;
                        }
                    }.walk();

                    // Opening goes through openSnapshot, so it too depends on the enclosing
                    // DialogPanel.
                    if (shouldOpenResult()) {
                        openSnapshot(extracted);
                    }
                }
            };
        }

        @Override
        public void update(@NotNull ComponentContext context) {
            setEnabled(getSelectedSnapshot() != null);
        }
    }

    private final class AnnotateAction extends ActionItem {
        public AnnotateAction() {
            setTitle("Annotate...");
            setDescription("View/edit snapshot annotation");
            setSelectionRequired(false);
        }

        @Override
        public void perform(@NotNull ComponentContext context) {
            SnapshotEntry entry = getSelectedSnapshot();
            if (entry == null) {
                Assertions.fail();
            }
            File snapshotFile = entry.file;
            // Snapshots that cannot be annotated get an explanatory message, and the editor is not
            // opened.
            if (!SnapshotFiles.canAnnotate(snapshotFile)) {
                MessageDialogs.showAbout(SnapshotFiles.annotationProblem(snapshotFile));
                return;
            }
            final SnapshotManager snapshotManager = session.getSnapshotManager();
            new AnnotationEditor(snapshotManager, snapshotFile).show();
            // Rescan and reload run once show() returns, so any annotation change is picked up
            // from disk.
            snapshotManager.rescanSnapshotDirs();
            snapshotTable.reload();
        }

        @Override
        public void update(@NotNull ComponentContext context) {
            setEnabled(getSelectedSnapshot() != null);
        }
    }

    /**
     * Unlike the other actions, this one works on several entries and on whole groups through
     * getSelectedSnapshots.
     */
    private final class DeleteAction extends ActionItem {
        public DeleteAction() {
            setTitle("Delete...{D}");
            setDescription("Delete selected snapshots");
            setSelectionRequired(false);
        }

        @Override
        public void perform(@NotNull ComponentContext context) {
            final List<File> files = getSelectedSnapshots().stream().map(entry -> entry.file).collect(Collectors.toList());
            // The directories are rescanned and the table reloaded only when FileDeleter reports
            // true.
            if (FileDeleter.delete(session.getRecentSnapshots(), false, files)) {
                session.getSnapshotManager().rescanSnapshotDirs();
                snapshotTable.reload();
            }
        }

        @Override
        public void update(@NotNull ComponentContext context) {
            // Enabled when at least one entry is selected directly or through a selected group.
            setEnabled(getSelectedSnapshots().size() != 0);
        }
    }

    private final class RenameAction extends ActionItem {
        public RenameAction() {
            setTitle("Rename...{R}");
            setDescription("Rename selected snapshot");
            setSelectionRequired(false);
        }

        @Override
        public void perform(@NotNull ComponentContext context) {
            final SnapshotEntry selectedSnapshot = getSelectedSnapshot();
            if (selectedSnapshot == null) {
                Assertions.fail();
            }
            File snapshotFile = selectedSnapshot.file;
            final File newSnapshotFile = renameSnapshotFile(session.getRecentSnapshots(), snapshotFile);
            if (newSnapshotFile == null) {
                return;
            }
            // The selected entry object is pointed at the new file before the rescan and reload,
            // so code holding that object sees the renamed path.
            selectedSnapshot.file = newSnapshotFile;
            session.getSnapshotManager().rescanSnapshotDirs();
            snapshotTable.reload();
        }

        @Override
        public void update(@NotNull ComponentContext context) {
            setEnabled(getSelectedSnapshot() != null);
        }
    }

    private final class CopyPathAction extends ActionItem {
        public CopyPathAction() {
            setTitle("Copy File Path");
            setDescription("Copy selected snapshot file path");
            setSelectionRequired(false);
        }

        @Override
        public void perform(@NotNull ComponentContext context) {
            final SnapshotEntry selectedSnapshot = getSelectedSnapshot();
            if (selectedSnapshot == null) {
                Assertions.fail();
            }
            // Copies the absolute path, so a relative entry path is resolved against the working
            // directory first.
            ClipboardUtil.copyText(selectedSnapshot.file.getAbsolutePath());
        }

        @Override
        public void update(@NotNull ComponentContext context) {
            setEnabled(getSelectedSnapshot() != null);
        }
    }

    private final class HighlightAction extends ActionItem {
        public HighlightAction() {
            setTitle(SystemFileManager.HIGHLIGHT_ACTION_NAME);
            setDescription("Highlight selected snapshot file in the system's file manager");
            setSelectionRequired(false);
        }

        @Override
        public void perform(@NotNull ComponentContext context) {
            SnapshotEntry entry = getSelectedSnapshot();
            if (entry == null) {
                Assertions.fail();
            }
            // Passes the entry's file to the platform file manager helper.
            SystemFileManager.highlight(entry.file);
        }

        @Override
        public void update(@NotNull ComponentContext context) {
            setEnabled(getSelectedSnapshot() != null);
        }
    }
}
