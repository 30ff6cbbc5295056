/*
 * Builds a table of class loaders for a set of heap objects. createPanel groups the set by the
 * loader group of each object's class through LoaderRow.collect. It shows the loader's name, its
 * distinct class count, the object count and the shallow size, using
 * ClassListController.sizeColumn for the numeric columns. Unlike the class list, it registers no
 * selection context, and the rows are computed once per createPanel call and captured by the
 * model.
 */
package com.alvero.help.NodeBase.classes;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.g.allocation.LoaderGroup;
import com.alvero.help.CellRenderer;
import com.alvero.help.export.ColumnFactory;
import com.alvero.method.AppModel;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;
import com.alvero.ui.view.TreeView;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * The class loaders of a set of heap objects: for each loader the classes of the set's objects it
 * loaded, and those objects' count and shallow size.
 */
public class ClassLoadersController {
    @NotNull
    private final AppResources resources;
    @NotNull
    private final ObjectBitSet objects;

    public ClassLoadersController(@NotNull AppResources resources, @NotNull AppModel model, @NotNull ObjectBitSet objects) {
        this.resources = resources;
        this.objects = objects;
    }

    @NotNull
    public TreeView<LoaderRow> createPanel() {
        // The set's own snapshot resolves class ids, class info and names for its object ids.
        LoaderRow[] rows = LoaderRow.collect(objects.getMemPart(), objects);
        TreeTable<LoaderRow> table = new TreeTableBuilder<LoaderRow>()
            .model(new TreeModelBase<LoaderRow>(new LoaderRow[0]) {
                @NotNull
                @Override
                protected Object[] getRootNodes() {
                    return rows;
                }
            })
            .column(new ColumnBuilder<LoaderRow>("Class Loader", Comparator.comparing((LoaderRow row) -> row.name), new CellRenderer<LoaderRow>() {
                @Override
                protected void render(@NotNull ChangeEvent<? extends LoaderRow> event) {
                    appendText(event.value.name);
                }
            }))
            .column(ClassListController.sizeColumn("Classes", "Number of classes the loader loaded", row -> row.classes.size()))
            .column(ClassListController.<LoaderRow>sizeColumn("Objects", "Number of objects", row -> row.count))
            .column(ClassListController.<LoaderRow>sizeColumn("Shallow Size", "Bytes the objects themselves take", row -> row.shallow).defaultSort(true))
            .columnFactory(new ColumnFactory("Class loaders"))
            .emptyText("No objects")
            .persistence(resources.getSettings(), "objects-class-loaders")
            .build();
        JScrollPane component = new JScrollPane(table);
        return new TreeView<>() {
            @NotNull
            @Override
            public JComponent getComponent() {
                return component;
            }

            @NotNull
            @Override
            public TreeTable<LoaderRow> getTable() {
                return table;
            }
        };
    }

    /**
     * The objects of a set whose classes one loader loaded; loader 0 is the bootstrap loader.
     */
    public static final class LoaderRow {
        @NotNull
        final String name;
        /**
         * A set, so a class counts once however many of its objects the row holds; its size is the
         * Classes column.
         */
        @NotNull
        final HashSet<Integer> classes = new HashSet<>();
        int count;
        long shallow;

        LoaderRow(@NotNull String name) {
            this.name = name;
        }

        @NotNull
        static LoaderRow[] collect(@NotNull HeapSnapshot heap, @NotNull ObjectBitSet set) {
            // Rows are keyed by the LoaderGroup object taken from each class's info, so classes
            // whose info gives equal groups share one row.
            HashMap<LoaderGroup, LoaderRow> rows = new HashMap<>();
            for (BitSetIterator it = set.iterator(); it.hasNext(); ) {
                int id = it.next();
                int classId = heap.getClassId(id);
                LoaderGroup loader = heap.getClassInfo(classId).getLoaderGroup();
                // The name is resolved only the first time a group is seen; a loader id of 0 gets
                // a fixed label instead of an instance name lookup.
                LoaderRow row = rows.computeIfAbsent(loader, l -> new LoaderRow(l.loaderId == 0 ? "<bootstrap>" : heap.getInstanceName(l.loaderId)));
                row.classes.add(classId);
                row.count++;
                // Count and shallow size grow per object, while classes grows only for new class
                // ids, so a loader with 3 objects of one class shows 1 class and 3 objects.
                row.shallow += heap.getShallowSize(id);
            }
            return rows.values().toArray(new LoaderRow[0]);
        }
    }
}
