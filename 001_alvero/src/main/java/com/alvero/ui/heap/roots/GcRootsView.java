/*
 * Builds a tree of the heap's garbage collector roots. The constructor groups the root object ids
 * by root type and wraps each group in a RootGroup row. It then hands the rows to an ObjectTree
 * titled "GC Roots", whose component getComponent returns. A RootGroup lists its ids as ObjectItem
 * children, and its selection marks all of those ids in an object set.
 */
package com.alvero.ui.heap.roots;

import com.alvero.annotations.NotNull;
import com.alvero.app.AppResources;
import com.alvero.g.allocation.DescribedItem;
import com.alvero.g.allocation.GcRoot;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.g.allocation.RootType;
import com.alvero.help.NodeAction;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.model.allocation.ObjectItem;
import com.alvero.ui.NodeContext;
import com.alvero.ui.format.CountFormat;
import com.alvero.ui.heap.ObjectTree;
import com.alvero.ui.nodes.NodeElement;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.swing.JComponent;

/**
 * The garbage collector roots of a heap snapshot, grouped by their kind; each root object opens to
 * what it refers to.
 */
public final class GcRootsView {
    @NotNull
    private final ObjectTree tree;

    public GcRootsView(@NotNull AppResources resources, @NotNull HeapSnapshot heap) {
        // EnumMap iterates in RootType declaration order, so the groups follow that order whatever
        // order the roots come in. A type with no roots gets no group. LinkedHashSet drops an id
        // listed twice under one type and keeps first-seen order: roots (A, 5), (B, 7), (A, 5)
        // give A -> [5] and B -> [7]. An object rooted under two types appears in both groups.
        EnumMap<RootType, LinkedHashSet<Integer>> objects = new EnumMap<>(RootType.class);
        for (GcRoot root : heap.getGcRoots()) {
            objects.computeIfAbsent(root.type, type -> new LinkedHashSet<>()).add(root.objectId);
        }
        NodeContext context = new NodeContext(heap);
        ArrayList<DescribedItem> groups = new ArrayList<>();
        for (Map.Entry<RootType, LinkedHashSet<Integer>> entry : objects.entrySet()) {
            // Each set is unboxed into an int array once, so a group's children are fixed when the
            // view is built.
            groups.add(new RootGroup(context, entry.getKey(), entry.getValue().stream().mapToInt(Integer::intValue).toArray()));
        }
        tree = new ObjectTree(resources, heap, groups.toArray(new DescribedItem[0]), "GC Roots");
    }

    @NotNull
    public JComponent getComponent() {
        return tree.getComponent();
    }

    /**
     * The root objects of one kind.
     */
    private static final class RootGroup extends NodeElement {
        @NotNull
        private final RootType type;
        @NotNull
        private final int[] objectIds;

        RootGroup(@NotNull NodeContext context, @NotNull RootType type, @NotNull int[] objectIds) {
            super(null, context);
            this.type = type;
            this.objectIds = objectIds;
        }

        @Override
        public int getChildCount() {
            return objectIds.length;
        }

        @NotNull
        @Override
        public DescribedItem getNode(int index) {
            return new ObjectItem(objectIds[index], -1);
        }

        @NotNull
        @Override
        public NodeAction createSelection() {
            // The count is formatted by CountFormat and appended to the type's label, so a group
            // of 3 ids gets a title like "<label> (3)".
            String title = type.getLabel() + " (" + CountFormat.format(objectIds.length) + ")";
            return new NodeAction() {
                @NotNull
                @Override
                public String getTitle() {
                    return title;
                }

                @NotNull
                @Override
                public String getDescription() {
                    return "GC roots: " + type.getLabel();
                }

                @Override
                public void apply(@NotNull ObjectBitSet objects) {
                    // Marks every root id of this type, which is the whole group rather than a
                    // single object.
                    objects.markAll(objectIds);
                }
            };
        }
    }
}
