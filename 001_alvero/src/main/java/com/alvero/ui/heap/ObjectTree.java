/*
 * Shows a heap snapshot's objects as a tree table with a value view below it. The inner Model
 * takes its top rows from the roots array and expands ObjectItem rows through getChildren and
 * NodeElement group rows through their own nodes; every other row is a leaf. Rendering and both
 * size columns dispatch on the row type, and group sizes are computed once and cached in
 * groupSizes. Context suppliers read the lead and selected rows, so the heap actions act on the
 * selection current when they run.
 */
package com.alvero.ui.heap;

import com.alvero.actions.HeapActions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.app.AppResources;
import com.alvero.classes.Field;
import com.alvero.g.allocation.ClassInfo;
import com.alvero.g.allocation.DescribedItem;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.help.CellRenderer;
import com.alvero.help.Colors;
import com.alvero.help.LongSink;
import com.alvero.help.NodeAction;
import com.alvero.help.PopupMenus;
import com.alvero.help.export.ColumnFactory;
import com.alvero.method.allocation.ObjectRef;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.model.allocation.ObjectItem;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.inspector.values.ObjectViewComponent;
import com.alvero.ui.nodes.NodeElement;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.tree.ColumnKind;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;
import com.alvero.ui.views.objects.ValueFormatter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * A tree table of heap objects: an object row opens to its fields and the objects they refer to,
 * with shallow and retained sizes, and the value of the selected object is shown below. The selected
 * rows are offered to the heap actions of its context menu and shortcuts: the object, the objects of
 * all selected rows and the field.
 */
public class ObjectTree {
    @NotNull
    protected final HeapSnapshot heap;
    /**
     * Model returns this array itself as its root nodes.
     */
    @NotNull
    private final DescribedItem[] roots;
    @NotNull
    private final Model model = new Model();
    @NotNull
    private final TreeTable<DescribedItem> table;
    @NotNull
    private final JSplitPane component;
    /**
     * The shallow and the retained size of the objects of each group row.
     */
    @NotNull
    private final IdentityHashMap<NodeElement, long[]> groupSizes = new IdentityHashMap<>();

    public ObjectTree(@NotNull AppResources resources, @NotNull HeapSnapshot heap, @NotNull DescribedItem[] roots, @NotNull String title) {
        this.heap = heap;
        this.roots = roots;
        // Each size column sorts by the same value it displays.
        table = new TreeTableBuilder<DescribedItem>()
            .model(model)
            .column(new ColumnBuilder<DescribedItem>("Object", null, new CellRenderer<DescribedItem>() {
                @Override
                protected void render(@NotNull ChangeEvent<? extends DescribedItem> event) {
                    renderNode(event.value, this);
                }
            }))
            .column(new ColumnBuilder<DescribedItem>("Shallow Size", Comparator.comparingLong(this::getShallowSize),
                new LongSink<DescribedItem>() {
                    @Override
                    protected void update(@NotNull DescribedItem row) {
                        setValue(getShallowSize(row));
                    }
                }, "Bytes the object itself takes", ColumnKind.VALUE))
            .column(new ColumnBuilder<DescribedItem>("Retained Size", Comparator.comparingLong(this::getRetainedSize),
                new LongSink<DescribedItem>() {
                    @Override
                    protected void update(@NotNull DescribedItem row) {
                        setValue(getRetainedSize(row));
                    }
                }, "Bytes freed if the object were collected", ColumnKind.VALUE))
            .columnFactory(new ColumnFactory(title))
            .emptyText("No objects")
            .build();
        // Method references are passed rather than values computed now, because the selection
        // changes after construction.
        ContextRegistry.putSupplier(table, ContextKeys.objectRefKey, this::getSelectedObject);
        ContextRegistry.putSupplier(table, ContextKeys.nodeActionKey, this::createSelection);
        ContextRegistry.putSupplier(table, ContextKeys.fieldKey, this::getSelectedField);

        ObjectViewComponent valueView = new ObjectViewComponent(resources);
        table.addSelectionListener(() -> {
            ObjectRef object = getSelectedObject();
            // When no object is selected, the value view gets id 0.
            valueView.setObject(heap, object != null ? object.getId() : 0);
        });
        component = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), valueView);
        // Per JSplitPane, the table gets four fifths of any extra height.
        component.setResizeWeight(0.8);
        PopupMenus.install(table, HeapActions.create(resources));
    }

    @NotNull
    public JComponent getComponent() {
        return component;
    }

    @NotNull
    public TreeTable<DescribedItem> getTable() {
        return table;
    }

    /**
     * The rows below an object row: its primitive fields and the objects its fields or elements
     * refer to.
     */
    @NotNull
    protected DescribedItem[] getChildren(@NotNull ObjectItem item) {
        int id = item.objectId;
        ArrayList<DescribedItem> children = new ArrayList<>();
        // There are three cases: a class object (one with class info), an array, and a plain
        // instance.
        if (heap.hasClassInfo(id)) {
            ClassInfo info = heap.getClassInfo(id);
            for (int i = 0; i < info.getStaticFieldCount(); i++) {
                // Static reference fields ('L') become object rows at slot 5 + i. Other static
                // fields become FieldItem rows that keep the static index i.
                if (info.getStaticFieldType(i) == 'L') {
                    addReference(children, id, 5 + i);
                } else {
                    children.add(new FieldItem(id, i, info.getStaticField(i).getName(), info.getStaticFieldType(i)));
                }
            }
        } else if (heap.isArray(id)) {
            if (!heap.isPrimitiveArray(id)) {
                // Elements occupy slots 1 up to refCount − 1, and slot 1 is shown as [0].
                // Primitive arrays get no element rows.
                for (int slot = 1; slot < heap.getRefCount(id); slot++) addReference(children, id, slot);
            }
        } else {
            ClassInfo info = heap.getClassOf(id);
            for (int i = 0; i < info.getFieldCount(); i++) {
                // Primitive instance fields come first, then the objects at reference slots 1 + i.
                children.add(new FieldItem(id, i, info.getFieldName(i), info.getFieldType(i)));
            }
            for (int i = 0; i < info.getReferenceFieldCount(); i++) addReference(children, id, 1 + i);
        }
        return children.toArray(new DescribedItem[0]);
    }

    private void addReference(@NotNull List<DescribedItem> children, int holder, int slot) {
        // A slot at or past the holder's refCount reads as 0, and a 0 reference adds no row.
        int ref = slot < heap.getRefCount(holder) ? heap.getReference(holder, slot) : 0;
        if (ref != 0) children.add(new ObjectItem(ref, slot));
    }

    /**
     * The field of the row above that holds the object, then the object.
     */
    protected void renderObject(@NotNull ObjectItem item, @NotNull CellRenderer<DescribedItem> cell) {
        DescribedItem parent = model.getParent(item);
        if (parent instanceof ObjectItem holder) {
            // The field name appears only under an object row; roots and group children show the
            // description alone.
            cell.appendStyled(slotName(holder.objectId, item.slot), Colors.BOLD);
            cell.appendText(" = ");
        }
        cell.appendText(describe(heap, item.objectId));
    }

    /**
     * The name of a reference slot of an object: a field, a static field or an array index.
     */
    @NotNull
    protected String slotName(int holder, int slot) {
        if (heap.hasClassInfo(holder)) {
            ClassInfo info = heap.getClassInfo(holder);
            // Static field slots start at 5, so slot 7 is static field 2. Slot 1 reads "<class
            // loader>", and any other slot outside that range reads "<class>".
            int index = slot - 5;
            if (index >= 0 && index < info.getStaticFieldCount()) return info.getStaticField(index).getName();
            return slot == 1 ? "<class loader>" : "<class>";
        }
        // For example, slot 3 of an array gives "[2]".
        if (heap.isArray(holder)) return "[" + (slot - 1) + "]";
        ClassInfo info = heap.getClassOf(holder);
        int index = slot - 1;
        // Slot 0, or any slot past the reference fields, reads "<class>".
        return index >= 0 && index < info.getReferenceFieldCount() ? info.getReferenceFieldName(index) : "<class>";
    }

    /**
     * The class and the label of the object, with the text of a string and the length of an array.
     */
    @NotNull
    public static String describe(@NotNull HeapSnapshot heap, int id) {
        if (heap.hasClassInfo(id)) return "class " + heap.getClassInfo(id).getName() + " " + heap.getObjectLabel(id);
        String text = heap.getInstanceName(id);
        if (heap.isString(id)) {
            String value = heap.readStringSlice(id, 0, 100, true);
            // When the string's text cannot be read, only the instance name is shown.
            if (value != null) text += " \"" + value + "\"";
        } else if (heap.isArray(id)) {
            text += " length " + heap.getArrayLength(id, 0);
        }
        return text;
    }

    private void renderNode(@NotNull DescribedItem node, @NotNull CellRenderer<DescribedItem> cell) {
        if (node instanceof FieldItem field) {
            cell.appendStyled(field.name, Colors.BOLD);
            // The value is read from the heap on every render and formatted by its type character.
            cell.appendText(" = " + ValueFormatter.format(field.type, field.readValue(heap), true));
        } else if (node instanceof ObjectItem item) {
            renderObject(item, cell);
        } else if (node instanceof NodeElement element) {
            // A group row shows the title of its own selection.
            cell.appendText(element.createSelection().getTitle());
        }
    }

    private long getShallowSize(@NotNull DescribedItem node) {
        if (node instanceof ObjectItem item) return heap.getShallowSize(item.objectId);
        if (node instanceof NodeElement element) {
            // Both sizes are computed once per group and stored together. The identity map keys on
            // the group object itself, not on equality. The object set is closed as soon as the
            // sizes are taken.
            return groupSizes.computeIfAbsent(element, e -> {
                try (ObjectBitSet objects = heap.newObjectSet()) {
                    e.createSelection().apply(objects);
                    return new long[]{heap.getRetainedSetComputer().sizeOf(objects), heap.getRetainedSetComputer().sizeOfSet(objects)};
                }
            })[0];
        }
        // Field rows have no size, so the result is -1.
        return -1;
    }

    private long getRetainedSize(@NotNull DescribedItem node) {
        if (node instanceof ObjectItem item) return heap.getRetainedSize(item.objectId);
        if (node instanceof NodeElement element) {
            // Fills the cache first, so the get below always finds an entry for this group.
            getShallowSize(element);
            return groupSizes.get(element)[1];
        }
        return -1;
    }

    @Nullable
    private ObjectRef getSelectedObject() {
        DescribedItem node = table.getLeadItem();
        if (node instanceof ObjectItem item) return new ObjectRef(item.objectId);
        // A field row stands for the object that holds the field.
        if (node instanceof FieldItem field) return new ObjectRef(field.objectId);
        return null;
    }

    @Nullable
    private Field getSelectedField() {
        // Fields of class objects are static, so they give no Field.
        return table.getLeadItem() instanceof FieldItem field && !heap.hasClassInfo(field.objectId) ? new Field(field.name) : null;
    }

    /**
     * The objects of the selected rows, named after the row when there is one.
     */
    @Nullable
    private NodeAction createSelection() {
        List<DescribedItem> selected = table.getSelectedItems();
        if (selected.isEmpty()) return null;
        // A lone group row uses its own selection, title included.
        if (selected.size() == 1 && selected.get(0) instanceof NodeElement element) return element.createSelection();
        // Two or more rows are titled by their count, groups included; for example, three rows
        // give "3 objects".
        String title = selected.size() == 1 ? describe(heap, objectOf(selected.get(0))) : selected.size() + " objects";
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
            public void apply(@NotNull ObjectBitSet objects) {
                // Runs over the rows selected when the action was created, not when it runs. A
                // field row marks the object that holds it.
                for (DescribedItem node : selected) {
                    if (node instanceof NodeElement element) {
                        element.createSelection().apply(objects);
                    } else {
                        objects.mark(objectOf(node));
                    }
                }
            }
        };
    }

    private static int objectOf(@NotNull DescribedItem node) {
        // The row must be an ObjectItem or a FieldItem; any other row type throws
        // ClassCastException.
        return node instanceof ObjectItem item ? item.objectId : ((FieldItem) node).objectId;
    }

    private final class Model extends TreeModelBase<DescribedItem> {
        Model() {
            super(new DescribedItem[0]);
        }

        @NotNull
        @Override
        protected Object[] getRootNodes() {
            return roots;
        }

        @NotNull
        @Override
        protected Object[] getChildNodes(@NotNull Object node) {
            // Object children are rebuilt from the heap on each call.
            if (node instanceof ObjectItem item) return getChildren(item);
            if (node instanceof NodeElement element) {
                DescribedItem[] children = new DescribedItem[element.getChildCount()];
                for (int i = 0; i < children.length; i++) children[i] = element.getNode(i);
                return children;
            }
            return new DescribedItem[0];
        }
    }

    /**
     * A primitive field of an object, or a primitive static field of a class.
     */
    private static final class FieldItem implements DescribedItem {
        /**
         * The holder object, and the field's index within the instance or static field list that
         * produced the row.
         */
        final int objectId;
        final int index;
        @NotNull
        final String name;
        final char type;

        FieldItem(int objectId, int index, @NotNull String name, char type) {
            this.objectId = objectId;
            this.index = index;
            this.name = name;
            this.type = type;
        }

        long readValue(@NotNull HeapSnapshot heap) {
            return heap.readFieldValue(objectId, index);
        }
    }
}
