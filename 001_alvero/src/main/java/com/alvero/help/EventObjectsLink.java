package com.alvero.help;

import com.alvero.ae.ad.objects.ObjectRange;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.g.allocation.DescribedItem;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.g.allocation.Reachability;
import com.alvero.help.export.ColumnFactory;
import com.alvero.method.AppModel;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.model.allocation.ObjectItem;
import com.alvero.target.TargetInfo;
import com.alvero.ui.InfoPanel;
import com.alvero.ui.NodeContext;
import com.alvero.ui.common.control.ProfilerControl;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.format.CountFormat;
import com.alvero.ui.heap.ObjectTree;
import com.alvero.ui.heap.ReachabilitySelector;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.tree.ColumnKind;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.ToLongFunction;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * The objects view: a set of objects of a heap snapshot, narrowed to the chosen kinds of
 * reachability, as a list of their classes (object count, shallow and retained size) and as a tree
 * of the objects and what they refer to. Without objects it says so; in a live session it keeps the
 * live data refreshing while it is shown.
 */
public final class EventObjectsLink extends JPanel {
    /**
     * Which view shows first: the objects themselves, or the overview of their classes.
     */
    public enum Mode {SELECT_REF_EXPLORER, SELECT_TELEMETRY}

    private static final int RANGE_SIZE = 1000;

    @NotNull
    private final AppResources resources;
    @Nullable
    private final ObjectBitSet objects;
    @Nullable
    private final ProfilerControl liveView;
    @NotNull
    private final Mode mode;
    @NotNull
    private final ReachabilitySelector reachability = new ReachabilitySelector();
    @NotNull
    private final JLabel summary = new JLabel();
    @NotNull
    private final JTabbedPane views = new JTabbedPane();
    @Nullable
    private ObjectBitSet shown;

    public EventObjectsLink(@NotNull AppResources resources, @NotNull AppModel model, @Nullable ObjectBitSet objects, @Nullable String description) {
        this(resources, model, objects, description, Mode.SELECT_REF_EXPLORER);
    }

    public EventObjectsLink(@NotNull AppResources resources, @NotNull AppModel model, @Nullable ObjectBitSet objects, @Nullable String description,
                            @NotNull Mode mode) {
        this(resources, model, objects, description, "The snapshot has no objects", null, mode);
    }

    /**
     * @param emptyText what is shown when there are no objects
     * @param liveView  the live session's updates, run while the view is shown
     */
    public EventObjectsLink(@NotNull AppResources resources, @NotNull AppModel model, @Nullable ObjectBitSet objects, @Nullable String description,
                            @NotNull String emptyText, @Nullable ProfilerControl liveView, @NotNull Mode mode) {
        super(new BorderLayout());
        this.resources = resources;
        this.objects = objects;
        this.liveView = liveView;
        this.mode = mode;
        JPanel header = new JPanel(new BorderLayout());
        header.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        if (description != null) header.add(new JLabel(description), BorderLayout.NORTH);
        add(header, BorderLayout.NORTH);
        if (objects == null) {
            InfoPanel info = new InfoPanel();
            info.addText(liveView != null
                ? "The objects of a live application are shown in its memory snapshots. Capture a memory snapshot to see them."
                : emptyText);
            add(info, BorderLayout.CENTER);
            return;
        }
        header.add(summary, BorderLayout.CENTER);
        header.add(reachability, BorderLayout.SOUTH);
        add(views, BorderLayout.CENTER);
        ContextRegistry.putSupplier(this, ContextKeys.objectKey, () -> shown);
        showCounts(objects);
        reachability.addChangeListener(this::update);
        update();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (liveView != null) liveView.attach();
    }

    @Override
    public void removeNotify() {
        if (liveView != null) liveView.detach();
        super.removeNotify();
    }

    /**
     * The objects of the view's set whose reachability is chosen.
     */
    @Nullable
    public ObjectBitSet getShownObjects() {
        return shown;
    }

    private void showCounts(@NotNull ObjectBitSet objects) {
        HeapSnapshot heap = objects.getMemPart();
        int[] counts = new int[Reachability.values().length];
        long[] sizes = new long[counts.length];
        for (BitSetIterator it = objects.iterator(); it.hasNext(); ) {
            int id = it.next();
            int kind = heap.getReachability(id).ordinal();
            counts[kind]++;
            sizes[kind] += heap.getShallowSize(id);
        }
        reachability.setCounts(counts, sizes);
    }

    private void update() {
        ObjectBitSet objects = this.objects;
        if (objects == null) return;
        HeapSnapshot heap = objects.getMemPart();
        List<Reachability> kinds = Arrays.asList(reachability.getSelected());
        ObjectBitSet set = heap.newObjectSet();
        for (BitSetIterator it = objects.iterator(); it.hasNext(); ) {
            int id = it.next();
            if (kinds.contains(heap.getReachability(id))) set.mark(id);
        }
        ObjectBitSet old = shown;
        shown = set;
        if (old != null) old.close();

        long shallow = heap.getRetainedSetComputer().sizeOf(set);
        long retained = heap.getRetainedSetComputer().sizeOfSet(set);
        summary.setText(CountFormat.format(set.count()) + " objects, shallow size " + CountFormat.formatSize(shallow)
            + ", retained size " + CountFormat.formatSize(retained));

        int selected = views.getSelectedIndex();
        views.removeAll();
        views.addTab("Classes", createClassList(heap, set));
        views.addTab("Objects", new ObjectTree(resources, heap, createObjectRows(heap, set), "Objects").getComponent());
        views.setSelectedIndex(selected >= 0 ? selected : mode == Mode.SELECT_REF_EXPLORER ? 1 : 0);
    }

    /**
     * The objects largest retained size first, in ranges of RANGE_SIZE when there are more.
     */
    @NotNull
    private static DescribedItem[] createObjectRows(@NotNull HeapSnapshot heap, @NotNull ObjectBitSet set) {
        int[] ids = set.toArray();
        Integer[] order = new Integer[ids.length];
        for (int i = 0; i < ids.length; i++) order[i] = ids[i];
        Arrays.sort(order, Comparator.comparingLong((Integer id) -> heap.getRetainedSize(id)).reversed());
        for (int i = 0; i < ids.length; i++) ids[i] = order[i];
        if (ids.length <= RANGE_SIZE) {
            DescribedItem[] rows = new DescribedItem[ids.length];
            for (int i = 0; i < ids.length; i++) rows[i] = new ObjectItem(ids[i], -1);
            return rows;
        }
        NodeContext context = new NodeContext(heap);
        ArrayList<DescribedItem> ranges = new ArrayList<>();
        for (int offset = 0; offset < ids.length; offset += RANGE_SIZE) {
            int count = Math.min(RANGE_SIZE, ids.length - offset);
            long bytes = 0;
            for (int i = offset; i < offset + count; i++) bytes += heap.getShallowSize(ids[i]);
            ranges.add(new ObjectRange(context, ids, offset, count, bytes));
        }
        return ranges.toArray(new DescribedItem[0]);
    }

    @NotNull
    private JScrollPane createClassList(@NotNull HeapSnapshot heap, @NotNull ObjectBitSet set) {
        ClassRow[] rows = ClassRow.collect(heap, set);
        TreeTable<ClassRow> table = new TreeTableBuilder<ClassRow>()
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
            .column(sizeColumn("Shallow Size", "Bytes the objects themselves take", row -> row.shallow).defaultSort(true))
            .column(sizeColumn("Retained Size", "Bytes freed if the objects were collected", row -> row.retained))
            .columnFactory(new ColumnFactory("Classes"))
            .emptyText("No objects")
            .persistence(resources.getSettings(), "objects-classes")
            .build();
        ContextRegistry.putSupplier(table, ContextKeys.targetInfoKey, () -> {
            ClassRow row = table.getLeadItem();
            return row != null ? new TargetInfo(row.name) : null;
        });
        ContextRegistry.putSupplier(table, ContextKeys.nodeActionKey, () -> {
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
                    for (BitSetIterator it = set.iterator(); it.hasNext(); ) {
                        int id = it.next();
                        int classId = heap.getClassId(id);
                        for (ClassRow row : selected) {
                            if (row.classId == classId) marks.mark(id);
                        }
                    }
                }
            };
        });
        return new JScrollPane(table);
    }

    @NotNull
    private static ColumnBuilder<ClassRow> sizeColumn(@NotNull String title, @NotNull String description, @NotNull ToLongFunction<ClassRow> value) {
        return new ColumnBuilder<>(title, Comparator.comparingLong(value), new LongSink<ClassRow>() {
            @Override
            protected void update(@NotNull ClassRow row) {
                setValue(value.applyAsLong(row));
            }
        }, description, ColumnKind.VALUE);
    }

    /**
     * The objects of one class in a set. The retained size of a class's objects adds up the retained
     * sizes of those of its objects that no other object of the class dominates.
     */
    static final class ClassRow {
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
        static ClassRow[] collect(@NotNull HeapSnapshot heap, @NotNull ObjectBitSet set) {
            HashMap<Integer, ClassRow> rows = new HashMap<>();
            for (BitSetIterator it = set.iterator(); it.hasNext(); ) {
                int id = it.next();
                int classId = heap.getClassId(id);
                ClassRow row = rows.computeIfAbsent(classId, c -> new ClassRow(c, heap.getClassInfo(c).getName()));
                row.count++;
                row.shallow += heap.getShallowSize(id);
            }

            int n = heap.getObjectCount();
            int[] firstChild = new int[n];
            int[] nextSibling = new int[n];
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
                    if (open[classId]++ == 0) rows.get(classId).retained += heap.getRetainedSize(entry);
                }
                stack[top++] = -entry;
                for (int child = firstChild[entry]; child != 0; child = nextSibling[child]) stack[top++] = child;
            }
            return rows.values().toArray(new ClassRow[0]);
        }
    }
}
