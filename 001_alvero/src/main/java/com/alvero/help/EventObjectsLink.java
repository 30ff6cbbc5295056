/*
 * Shows a set of heap snapshot objects filtered by reachability, with a summary line and a
 * ReachabilitySelector above a Classes tab and an Objects tab. Per-kind counts and shallow sizes
 * are computed once from the full set. Each selector change calls update, which builds a new
 * filtered set, closes the previous one, recomputes sizes and rebuilds both tabs. With a null set
 * only an info text appears. A live view is attached while the panel is in a displayed hierarchy
 * and detached when it leaves.
 */
package com.alvero.help;

import com.alvero.actions.HeapActions;
import com.alvero.ae.ad.objects.ObjectRange;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.g.allocation.DescribedItem;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.g.allocation.Reachability;
import com.alvero.help.NodeBase.classes.ClassListController;
import com.alvero.method.AppModel;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.model.allocation.ObjectItem;
import com.alvero.ui.InfoPanel;
import com.alvero.ui.NodeContext;
import com.alvero.ui.common.control.ProfilerControl;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.format.CountFormat;
import com.alvero.ui.heap.ObjectTree;
import com.alvero.ui.heap.ReachabilitySelector;
import com.alvero.ui.view.TreeView;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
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

    /**
     * Above this many objects, the Objects tab groups its rows into ranges of this size.
     */
    private static final int RANGE_SIZE = 1000;

    @NotNull
    private final AppResources resources;
    @NotNull
    private final AppModel model;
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
    /**
     * The current filtered set, owned by this panel and closed when update replaces it; it stays
     * null when there are no objects.
     */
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
        this.model = model;
        this.objects = objects;
        this.liveView = liveView;
        this.mode = mode;
        JPanel header = new JPanel(new BorderLayout());
        header.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        if (description != null) header.add(new JLabel(description), BorderLayout.NORTH);
        add(header, BorderLayout.NORTH);
        // With no objects the constructor stops after the info text, so no listener, context
        // supplier or tabs are set up.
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
        // A supplier rather than a value, so the context always gets the set from the latest
        // update.
        ContextRegistry.putSupplier(this, ContextKeys.objectKey, () -> shown);
        // Counts come first, so the selector shows totals over all objects whatever is selected.
        showCounts(objects);
        // The listener covers later changes; the direct update call fills the tabs the first time.
        reachability.addChangeListener(this::update);
        update();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Attaching here and detaching in removeNotify ties live updates to the panel being
        // displayed.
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
        // There is one slot per Reachability constant, indexed by ordinal. For example, three
        // objects of one kind with shallow sizes 16, 24 and 40 leave count 3 and size 80 in that
        // slot.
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
        // Only ids whose reachability is among the selected kinds are marked; with nothing
        // selected the set stays empty.
        ObjectBitSet set = heap.newObjectSet();
        for (BitSetIterator it = objects.iterator(); it.hasNext(); ) {
            int id = it.next();
            if (kinds.contains(heap.getReachability(id))) set.mark(id);
        }
        ObjectBitSet old = shown;
        shown = set;
        // The old set is closed only after the field points to the new one, so the context
        // supplier does not get a closed set from this field.
        if (old != null) old.close();

        long shallow = heap.getRetainedSetComputer().sizeOf(set);
        long retained = heap.getRetainedSetComputer().sizeOfSet(set);
        summary.setText(CountFormat.format(set.count()) + " objects, shallow size " + CountFormat.formatSize(shallow)
            + ", retained size " + CountFormat.formatSize(retained));

        // Remembers the open tab before the rebuild. On the first call the index is -1, so the
        // mode picks Objects (1) for SELECT_REF_EXPLORER and Classes (0) otherwise.
        int selected = views.getSelectedIndex();
        views.removeAll();
        TreeView<ClassListController.ClassRow> classes = new ClassListController(resources, model, set, false).createPanel();
        PopupMenus.install(classes.getTable(), HeapActions.create(resources));
        views.addTab("Classes", classes.getComponent());
        views.addTab("Objects", new ObjectTree(resources, heap, createObjectRows(heap, set), "Objects").getComponent());
        views.setSelectedIndex(selected >= 0 ? selected : mode == Mode.SELECT_REF_EXPLORER ? 1 : 0);
    }

    /**
     * The objects largest retained size first, in ranges of RANGE_SIZE when there are more.
     */
    @NotNull
    private static DescribedItem[] createObjectRows(@NotNull HeapSnapshot heap, @NotNull ObjectBitSet set) {
        int[] ids = set.toArray();
        // A boxed copy lets Arrays.sort take a comparator; the ids are sorted largest retained
        // size first, then written back into ids.
        Integer[] order = new Integer[ids.length];
        for (int i = 0; i < ids.length; i++) order[i] = ids[i];
        Arrays.sort(order, Comparator.comparingLong((Integer id) -> heap.getRetainedSize(id)).reversed());
        for (int i = 0; i < ids.length; i++) ids[i] = order[i];
        // Up to RANGE_SIZE objects give one ObjectItem row each; beyond that, each range row
        // carries its offset, count and the summed shallow size of its objects.
        if (ids.length <= RANGE_SIZE) {
            DescribedItem[] rows = new DescribedItem[ids.length];
            for (int i = 0; i < ids.length; i++) rows[i] = new ObjectItem(ids[i], -1);
            return rows;
        }
        NodeContext context = new NodeContext(heap);
        ArrayList<DescribedItem> ranges = new ArrayList<>();
        for (int offset = 0; offset < ids.length; offset += RANGE_SIZE) {
            // The last range holds the remainder; for 2500 ids the offsets are 0, 1000 and 2000,
            // and the counts are 1000, 1000 and 500.
            int count = Math.min(RANGE_SIZE, ids.length - offset);
            long bytes = 0;
            for (int i = offset; i < offset + count; i++) bytes += heap.getShallowSize(ids[i]);
            ranges.add(new ObjectRange(context, ids, offset, count, bytes));
        }
        return ranges.toArray(new DescribedItem[0]);
    }
}
