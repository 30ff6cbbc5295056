/*
 * Builds a panel that shows the nearest target objects reachable from a root set, found by a
 * breadth-first walk over heap references. The walk fills two arrays indexed by object id, parents
 * and parentSlots, which the tree then reads back. Each found target becomes a top-level row.
 * Expanding a row repeatedly steps to the referrer recorded in parents, so a path reads from the
 * target back toward a root. The search must finish in the constructor before the tree is built,
 * because the tree reads those arrays when it is shown.
 */
package com.alvero.ui.views.objects;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.g.allocation.DescribedItem;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.help.CellRenderer;
import com.alvero.help.Colors;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.model.allocation.ObjectItem;
import com.alvero.snapshot.allocation.sources.ObjectSetSource;
import com.alvero.ui.format.CountFormat;
import com.alvero.ui.heap.ObjectTree;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The shortest reference paths from the objects of one set to those of another: each object found
 * opens to the object that refers to it, shown with the field that does, and so on back to where the
 * path starts.
 */
public final class PathView {
    /**
     * Used when the caller passes null for maxPaths.
     */
    private static final int DEFAULT_PATHS = 30;

    @NotNull
    private final JPanel component = new JPanel(new BorderLayout());
    @NotNull
    private final HeapSnapshot heap;
    /**
     * Referrer of each object id: 0 means not reached yet, -1 marks a root, and any other value is
     * the id that first reached it.
     */
    @NotNull
    private final int[] parents;
    /**
     * The reference slot in the parent that points to this object, shown as the field name.
     */
    @NotNull
    private final int[] parentSlots;

    /**
     * @param maxPaths how many objects to find paths to, null for a default
     * @param excluded objects the paths must not pass, null for none
     */
    public PathView(@NotNull AppResources resources, @NotNull HeapSnapshot heap, @NotNull ObjectSetSource rootSource,
                    @NotNull ObjectSetSource objectSource, @Nullable Integer maxPaths, @Nullable ObjectBitSet excluded) {
        this.heap = heap;
        int n = heap.getObjectCount();
        parents = new int[n];
        parentSlots = new int[n];
        ArrayList<Integer> found = new ArrayList<>();
        // The root and target sets are closed once the search ends; excluded belongs to the caller
        // and is not closed here.
        try (ObjectBitSet roots = rootSource.computeSet(heap); ObjectBitSet targets = objectSource.computeSet(heap)) {
            search(roots, targets, excluded, maxPaths != null ? maxPaths : DEFAULT_PATHS, found);
        }
        DescribedItem[] rows = new DescribedItem[found.size()];
        // Slot -1 keeps a top-level row from showing a field name.
        for (int i = 0; i < rows.length; i++) rows[i] = new ObjectItem(found.get(i), -1);
        ObjectTree tree = new ObjectTree(resources, heap, rows, "Paths") {
            @NotNull
            @Override
            protected DescribedItem[] getChildren(@NotNull ObjectItem item) {
                // Roots hold -1 and unreached ids hold 0, so only a value above 0 yields a child,
                // and each path stops at its root.
                int parent = parents[item.objectId];
                return parent > 0 ? new DescribedItem[]{new ObjectItem(parent, parentSlots[item.objectId])} : new DescribedItem[0];
            }

            @Override
            protected void renderObject(@NotNull ObjectItem item, @NotNull CellRenderer<DescribedItem> cell) {
                cell.appendText(describe(heap, item.objectId));
                if (item.slot >= 0) cell.appendStyled(" ." + slotName(item.objectId, item.slot), Colors.BOLD);
                // Marks the end of a path with the name of the root set.
                if (parents[item.objectId] < 0) cell.appendStyled("  [" + rootSource.getName() + "]", Colors.GRAYED);
            }
        };
        String title = found.isEmpty()
            ? "No paths from " + rootSource.getName() + " to " + objectSource.getName()
            : "Paths from " + rootSource.getName() + " to " + CountFormat.format(found.size()) + " of " + objectSource.getName();
        JLabel label = new JLabel(title);
        label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        component.add(label, BorderLayout.NORTH);
        component.add(tree.getComponent(), BorderLayout.CENTER);
        // Only the first three paths are opened fully; each chain is finite because it ends at a
        // root.
        for (int i = 0; i < rows.length && i < 3; i++) tree.getTable().expand(rows[i], Integer.MAX_VALUE);
    }

    @NotNull
    public JComponent getComponent() {
        return component;
    }

    /**
     * A breadth-first walk of the references from the roots: the first targets it reaches, nearest
     * first. parents keeps who referred to each object reached, -1 for a root.
     */
    private void search(@NotNull ObjectBitSet roots, @NotNull ObjectBitSet targets, @Nullable ObjectBitSet excluded, int maxPaths,
                        @NotNull ArrayList<Integer> found) {
        // Every object is marked in parents before it is queued, so it is queued at most once, and
        // a queue as large as the object count is enough.
        int[] queue = new int[parents.length];
        int head = 0;
        int tail = 0;
        for (int root : roots.toArray()) {
            if (excluded != null && excluded.contains(root)) continue;
            parents[root] = -1;
            queue[tail++] = root;
            // A root that is also a target counts as a path of length zero. With maxPaths 0,
            // nothing is found and the title says there are no paths.
            if (targets.contains(root) && found.size() < maxPaths) found.add(root);
        }
        while (head < tail && found.size() < maxPaths) {
            int id = queue[head++];
            // References are read from slot 1 upward, so slot 0 is never followed. Checking the
            // limit here stops the walk as soon as maxPaths targets are found.
            for (int slot = 1, count = heap.getRefCount(id); slot < count && found.size() < maxPaths; slot++) {
                int ref = heap.getReference(id, slot);
                // Skips null references, objects already reached and excluded objects. Because a
                // reached object keeps its first parent, each path is a shortest one.
                if (ref <= 0 || parents[ref] != 0 || (excluded != null && excluded.contains(ref))) continue;
                parents[ref] = id;
                parentSlots[ref] = slot;
                queue[tail++] = ref;
                if (targets.contains(ref)) found.add(ref);
            }
        }
    }
}
