/*
 * Builds a dialog that lists the root classes of a heap snapshot, filters the list as the user
 * types, and hands the chosen class to a callback. show reads the first remembered name and builds
 * a ChooserPanel. Once the dialog is confirmed with a class selected, it stores the typed text and
 * calls back. The panel keeps all classes sorted by name and, on every edit of the name field,
 * swaps in the subset that select returns. The table model reads that subset on each reload.
 */
package com.alvero.help.chooser;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.g.allocation.ClassInfo;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.help.CellRenderer;
import com.alvero.help.IconRegistry;
import com.alvero.help.LongSink;
import com.alvero.help.PanelBuilder;
import com.alvero.settings.SettingKey;
import com.alvero.settings.Settings;
import com.alvero.ui.DialogPanel;
import com.alvero.ui.heap.ReachabilitySelector;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.tree.ColumnKind;
import com.alvero.ui.tree.ScrollableTree;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;
import com.alvero.util.SnapshotException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Lets the user pick a class of a heap snapshot by typing a part of its name ('*' matches any
 * text), with a check box for subclasses and optionally the kinds of reachability.
 */
public final class ClassChooser {
    private ClassChooser() {
    }

    public interface Callback {
        /**
         * Runs after the dialog closed with OK.
         */
        void classChosen(@NotNull JComponent panel, @NotNull ClassEntry entry);
    }

    /**
     * One row of the list: a snapshot class id, its name, and the total the snapshot gives for it,
     * shown in the Objects column.
     */
    public static final class ClassEntry {
        public final int classId;
        @NotNull
        public final String displayName;
        final int instanceCount;

        ClassEntry(int classId, @NotNull String displayName, int instanceCount) {
            this.classId = classId;
            this.displayName = displayName;
            this.instanceCount = instanceCount;
        }
    }

    /**
     * @param history          where the names typed are remembered
     * @param pattern          the text the name field starts with, null for the last one typed
     * @param checkBoxTitle    the subclasses check box, its mnemonic in braces
     * @param withReachability whether the kinds of reachability are chosen too
     * @param withSubclasses   whether the subclasses check box starts checked
     * @param settings         where the list keeps its column widths
     */
    public static void show(@NotNull HeapSnapshot heap, @NotNull Settings history, @Nullable String pattern, @NotNull String title,
                            @NotNull String checkBoxTitle, boolean withReachability, boolean withSubclasses, @NotNull Callback callback,
                            @NotNull IconRegistry icons, @NotNull Settings settings) {
        SettingKey names = new SettingKey(history, "class-chooser.names");
        // With no pattern given, the field starts with the first remembered name; with none
        // remembered, pattern stays null and the field starts empty.
        if (pattern == null && !names.getValues().isEmpty()) pattern = names.getValues().get(0);
        ChooserPanel panel = new ChooserPanel(heap, pattern, checkBoxTitle, withReachability, withSubclasses, icons, settings);
        // Cancel, or a close without onOk having set chosen, ends here without touching the
        // history or calling back.
        if (!panel.showDialog(title).isConfirmed()) return;
        ClassEntry entry = panel.chosen;
        if (entry == null) return;
        // The trimmed text as typed is stored, not the chosen class's name, so a later dialog can
        // start from the same filter.
        names.add(panel.nameField.getText().trim());
        callback.classChosen(panel, entry);
    }

    public static final class ChooserPanel extends DialogPanel {
        @NotNull
        public final JCheckBox subclassesCheckBox;
        @Nullable
        public final ReachabilitySelector reachabilitySelector;
        @NotNull
        private final JTextField nameField = new JTextField(40);
        @NotNull
        private final TreeTable<ClassEntry> classTable;
        @NotNull
        private final ClassEntry[] allClasses;
        @NotNull
        private ClassEntry[] shownClasses;
        @Nullable
        private ClassEntry chosen;

        ChooserPanel(@NotNull HeapSnapshot heap, @Nullable String pattern, @NotNull String checkBoxTitle, boolean withReachability,
                     boolean withSubclasses, @NotNull IconRegistry icons, @NotNull Settings settings) {
            // Classes whose info is null are left out; the rest are sorted by name once, and
            // filtered subsets keep that order apart from exact matches moved to the top.
            ArrayList<ClassEntry> classes = new ArrayList<>();
            for (int classId : heap.getRootClassIds()) {
                ClassInfo info = heap.getClassInfo(classId);
                if (info != null) classes.add(new ClassEntry(classId, info.getName(), heap.getClassTotal(classId)));
            }
            classes.sort(Comparator.comparing((ClassEntry entry) -> entry.displayName));
            allClasses = classes.toArray(new ClassEntry[0]);
            shownClasses = allClasses;

            classTable = new TreeTableBuilder<ClassEntry>()
                .model(new TreeModelBase<ClassEntry>(new ClassEntry[0]) {
                    @NotNull
                    @Override
                    protected Object[] getRootNodes() {
                        return shownClasses;
                    }
                })
                .column(new ColumnBuilder<ClassEntry>("Class", null, new CellRenderer<ClassEntry>() {
                    @Override
                    protected void render(@NotNull ChangeEvent<? extends ClassEntry> event) {
                        appendIcon(icons.classLabel);
                        appendText(event.value.displayName);
                    }
                }))
                .column(new ColumnBuilder<ClassEntry>("Objects", null, new LongSink<ClassEntry>() {
                    @Override
                    protected void update(@NotNull ClassEntry row) {
                        setValue(row.instanceCount);
                    }
                }, "Number of instances", ColumnKind.VALUE))
                .onActivate(table -> {
                    onOk();
                    return true;
                })
                .sortable(false)
                .withSelection()
                .persistence(settings, "class-chooser")
                .build();

            // The text before '{' becomes the label and the character right after it the mnemonic,
            // e.g. "Subclasses {u}" gives the label "Subclasses " and mnemonic 'u'. A '{' must be
            // followed by at least one character.
            int brace = checkBoxTitle.indexOf('{');
            subclassesCheckBox = new JCheckBox(brace >= 0 ? checkBoxTitle.substring(0, brace) : checkBoxTitle, withSubclasses);
            if (brace >= 0) subclassesCheckBox.setMnemonic(checkBoxTitle.charAt(brace + 1));
            reachabilitySelector = withReachability ? new ReachabilitySelector() : null;

            PanelBuilder builder = new PanelBuilder(1);
            builder.addRow(new JLabel("Class name (* matches any text):"));
            builder.addRow(nameField);
            ScrollableTree list = new ScrollableTree(classTable);
            list.setPreferredSize(new Dimension(600, 300));
            builder.addFilled(list);
            builder.addRow(subclassesCheckBox);
            if (reachabilitySelector != null) builder.addRow(reachabilitySelector);
            add(builder.build(), BorderLayout.CENTER);

            // The listener is added before the initial setText below, so the starting pattern
            // already filters the list when the dialog opens.
            nameField.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    filter();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    filter();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    filter();
                }
            });
            nameField.setText(pattern != null ? pattern : "");
            setFocusComponent(nameField);
        }

        /**
         * Filters from the full array each time, so deleting characters widens the list again.
         */
        private void filter() {
            shownClasses = select(allClasses, nameField.getText());
            classTable.reload();
        }

        @Override
        public void onOk() {
            // Without a selection this throws instead of closing, and chosen stays null; chosen is
            // set before super.onOk so that show can read it afterwards.
            ClassEntry entry = classTable.getSelectedItem();
            if (entry == null) throw new SnapshotException("Select a class");
            chosen = entry;
            super.onOk();
        }
    }

    /**
     * The classes whose name contains the text, or matches it when it has '*'; an exact match comes
     * first.
     */
    @NotNull
    static ClassEntry[] select(@NotNull ClassEntry[] classes, @NotNull String text) {
        // Case and surrounding spaces are ignored. With '*', the text becomes quoted pieces joined
        // by .*, which must match the whole name: "java*map" gives \Qjava\E.*\Qmap\E, which
        // matches "java.util.hashmap" but not "java.util.maps". Without '*', any name containing
        // the text matches, so empty text keeps every class.
        String pattern = text.trim().toLowerCase(Locale.ROOT);
        String regex = pattern.contains("*") ? ("\\Q" + pattern.replace("*", "\\E.*\\Q") + "\\E") : null;
        List<ClassEntry> result = new ArrayList<>();
        for (ClassEntry entry : classes) {
            String name = entry.displayName.toLowerCase(Locale.ROOT);
            // Exact matches are inserted at index 0, so with several equal names the last one seen
            // ends up first.
            if (name.equals(pattern)) {
                result.add(0, entry);
            } else if (regex != null ? name.matches(regex) : name.contains(pattern)) {
                result.add(entry);
            }
        }
        return result.toArray(new ClassEntry[0]);
    }
}
