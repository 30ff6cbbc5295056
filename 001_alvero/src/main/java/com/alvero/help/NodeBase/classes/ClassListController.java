/*
 * Builds a sortable table of per-class figures for a set of heap objects. createPanel groups the
 * set by class through ClassRow.collect, which can also sum retained sizes with a walk over the
 * dominator tree. It then builds a name column plus numeric columns made by sizeColumn. When
 * isInteractive holds, it registers context suppliers that expose the lead row's class name and a
 * NodeAction marking the selected classes' objects. The rows are computed once per createPanel
 * call and captured by the model.
 */
package com.alvero.help.NodeBase.classes;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.help.CellRenderer;
import com.alvero.help.LongSink;
import com.alvero.help.NodeAction;
import com.alvero.help.export.ColumnFactory;
import com.alvero.method.AppModel;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.target.TargetInfo;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.tree.ColumnKind;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;
import com.alvero.ui.view.TreeView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.function.ToLongFunction;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * The class list of a set of heap objects: each class with its object count, shallow size and the
 * size its objects retain. An interactive list offers the selected classes' instances and the
 * class name to the view's actions.
 */
public class ClassListController {
    @NotNull
    private final AppResources resources;
    @NotNull
    private final ObjectBitSet objects;
    /**
     * Decides both whether collect computes retained sizes and whether the Retained Size column
     * exists; without them retained stays 0.
     */
    private final boolean shallowOnly;

    /**
     * @param shallowOnly leaves out the retained sizes, which take a walk over the dominator tree
     */
    public ClassListController(@NotNull AppResources resources, @NotNull AppModel model, @NotNull ObjectBitSet objects,
                               boolean shallowOnly) {
        this.resources = resources;
        this.objects = objects;
        this.shallowOnly = shallowOnly;
    }

    /**
     * Returning false skips publishSelection, so the table offers no target info or node action.
     */
    protected boolean isInteractive() {
        return true;
    }

    @NotNull
    public TreeView<ClassRow> createPanel() {
        HeapSnapshot heap = objects.getMemPart();
        ClassRow[] rows = ClassRow.collect(heap, objects, !shallowOnly);
        // The model is created with an empty array, but getRootNodes is overridden to return the
        // collected rows.
        TreeTableBuilder<ClassRow> builder = new TreeTableBuilder<ClassRow>()
            .model(new TreeModelBase<ClassRow>(new ClassRow[0]) {
                @NotNull
                @Override
                protected Object[] getRootNodes() {
                    return rows;
                }
            })
            .column(new ColumnBuilder<ClassRow>("Class", Comparator.comparing((ClassRow row) -> row.name), new CellRenderer<ClassRow>() {
                @Override
                protected void render(@NotNull ChangeEvent<? extends ClassRow> event) {
                    appendText(event.value.name);
                }
            }))
            .column(sizeColumn("Objects", "Number of objects", row -> row.count))
            .column(ClassListController.<ClassRow>sizeColumn("Shallow Size", "Bytes the objects themselves take", row -> row.shallow).defaultSort(true));
        if (!shallowOnly) {
            builder.column(sizeColumn("Retained Size", "Bytes freed if the objects were collected", row -> row.retained));
        }
        TreeTable<ClassRow> table = builder
            .columnFactory(new ColumnFactory("Class list"))
            .emptyText("No objects")
            .persistence(resources.getSettings(), "objects-classes")
            .build();
        if (isInteractive()) {
            publishSelection(heap, table);
        }
        JScrollPane component = new JScrollPane(table);
        return new TreeView<>() {
            @NotNull
            @Override
            public JComponent getComponent() {
                return component;
            }

            @NotNull
            @Override
            public TreeTable<ClassRow> getTable() {
                return table;
            }
        };
    }

    private void publishSelection(@NotNull HeapSnapshot heap, @NotNull TreeTable<ClassRow> table) {
        // Asked for on demand: the lead row's class name, or null when there is no lead row.
        ContextRegistry.putSupplier(table, ContextKeys.targetInfoKey, () -> {
            ClassRow row = table.getLeadItem();
            return row != null ? new TargetInfo(row.name) : null;
        });
        ContextRegistry.putSupplier(table, ContextKeys.nodeActionKey, () -> {
            // The selection is read when the action is requested and captured, so apply marks the
            // classes selected at that moment.
            ArrayList<ClassRow> selected = table.getSelectedItems();
            if (selected.isEmpty()) return null;
            String title = selected.size() == 1 ? "Instances of " + selected.get(0).name : "Instances of " + selected.size() + " classes";
            return new NodeAction() {
                @NotNull
                @Override
                public String getTitle() {
                    return title;
                }

                @NotNull
                @Override
                public String getDescription() {
                    return title;
                }

                @Override
                public void apply(@NotNull ObjectBitSet marks) {
                    // Only objects of the original set are marked, never other instances of the
                    // same classes; the work grows with set size times selected rows.
                    for (BitSetIterator it = objects.iterator(); it.hasNext(); ) {
                        int id = it.next();
                        int classId = heap.getClassId(id);
                        for (ClassRow row : selected) {
                            if (row.classId == classId) marks.mark(id);
                        }
                    }
                }
            };
        });
    }

    @NotNull
    static <T> ColumnBuilder<T> sizeColumn(@NotNull String title, @NotNull String description, @NotNull ToLongFunction<T> value) {
        // Sorts by the raw long value; the default LongSink shows the formatted number.
        // ClassLoadersController reuses this for its numeric columns.
        return new ColumnBuilder<>(title, Comparator.comparingLong(value), new LongSink<T>() {
            @Override
            protected void update(@NotNull T row) {
                setValue(value.applyAsLong(row));
            }
        }, description, ColumnKind.VALUE);
    }

    /**
     * The objects of one class in a set. The retained size of a class's objects adds up the retained
     * sizes of those of its objects that no other object of the class dominates.
     */
    public static final class ClassRow {
        final int classId;
        @NotNull
        final String name;
        int count;
        long shallow;
        long retained;

        ClassRow(int classId, @NotNull String name) {
            this.classId = classId;
            this.name = name;
        }

        @NotNull
        static ClassRow[] collect(@NotNull HeapSnapshot heap, @NotNull ObjectBitSet set, boolean withRetained) {
            // Rows keyed by class id; the returned array follows HashMap order, and sorting is
            // left to the table.
            HashMap<Integer, ClassRow> rows = new HashMap<>();
            for (BitSetIterator it = set.iterator(); it.hasNext(); ) {
                int id = it.next();
                int classId = heap.getClassId(id);
                ClassRow row = rows.computeIfAbsent(classId, c -> new ClassRow(c, heap.getClassInfo(c).getName()));
                row.count++;
                row.shallow += heap.getShallowSize(id);
            }
            if (!withRetained) {
                return rows.values().toArray(new ClassRow[0]);
            }

            // Builds the dominator tree as linked child lists, where 0 means none. Walking ids
            // downward and prepending leaves each child list in ascending id order. Objects whose
            // dominator is 0 become the walk's starting roots, and id 0 itself is never visited.
            int n = heap.getObjectCount();
            int[] firstChild = new int[n];
            int[] nextSibling = new int[n];
            // Each visited id is pushed once positive and once negated, so 2 * n + 2 entries
            // cannot overflow.
            int[] stack = new int[2 * n + 2];
            int top = 0;
            for (int id = n - 1; id >= 1; id--) {
                int dominator = heap.getDominator(id);
                if (dominator != 0) {
                    nextSibling[id] = firstChild[dominator];
                    firstChild[dominator] = id;
                } else {
                    stack[top++] = id;
                }
            }
            // A depth-first walk of the dominator tree; a negative entry leaves the object's subtree.
            int[] open = new int[n];
            while (top > 0) {
                int entry = stack[--top];
                if (entry < 0) {
                    int id = -entry;
                    if (set.contains(id)) open[heap.getClassId(id)]--;
                    continue;
                }
                if (set.contains(entry)) {
                    int classId = heap.getClassId(entry);
                    // rows.get cannot miss here, because the first loop created a row for the
                    // class of every object in the set.
                    if (open[classId]++ == 0) rows.get(classId).retained += heap.getRetainedSize(entry);
                }
                // The negated entry is pushed below the children, so it pops only after the whole
                // subtree is done. Since 0 is never pushed, its sign cannot be ambiguous.
                stack[top++] = -entry;
                for (int child = firstChild[entry]; child != 0; child = nextSibling[child]) stack[top++] = child;
            }
            return rows.values().toArray(new ClassRow[0]);
        }
    }
}
