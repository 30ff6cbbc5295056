/*
 * Collects the elements of reference arrays, collections and maps and opens them as one object set
 * in a new tab. elementFlags classifies a single instance into bit flags. perform either opens a
 * single container from the context through openElements, or applies the node action to build a
 * sample set, ORs the flags of its members and, when maps are involved, asks the user which map
 * parts to take. collectElements then marks the chosen objects of each container into one result
 * set. An empty result ends with a message instead of a tab, and ElementsDialog is the list from
 * which the map element kind is picked.
 */
package com.alvero.actions;

import com.alvero.util.MessageDialogs;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.help.ActionUtils;
import com.alvero.help.CellRenderer;
import com.alvero.ui.DialogPanel;
import com.alvero.help.EventObjectsLink;
import com.alvero.help.NodeAction;
import com.alvero.help.PanelBuilder;
import com.alvero.ui.action.ActionItem;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextQueries;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ui.tree.ChangeEvent;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.ui.tree.ScrollableTree;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;
import com.alvero.method.AppModel;
import com.alvero.method.sets.BitSetIterator;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.method.heap.containers.ChunkedMapType;
import com.alvero.method.heap.containers.ContainerType;
import com.alvero.method.heap.containers.ElementIterator;
import com.alvero.method.heap.containers.MapEntryIterator;
import com.alvero.method.heap.containers.MapType;
import com.alvero.settings.Settings;
import com.alvero.util.CollectionUtils;
import com.alvero.util.SnapshotException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * Opens arrays, collections, maps and their elements.
 *
 */
public final class ContainedObjectsAction extends ActionItem {

    /**
     * Used both as the action title and as the title of the element-kind dialog.
     */
    @NotNull
    public static final String TITLE = "Contained Objects";

    /**
     * Flags are OR-ed bits; zero means the instance is nothing this action can open.
     */
    private static final int NO_FLAGS = 0;
    /**
     * Set for every map-typed instance, even an empty one, so a map always leads to the kind
     * dialog.
     */
    public static final int MAP_FLAG = 0x1;
    /**
     * Set only for chunked maps with at least one chunk, always together with the reference, key
     * and value bits.
     */
    public static final int MAP_CHUNK_FLAG = 0x2;
    private static final int REFERENCES_FLAG = 0x4;
    private static final int KEYS_FLAG = 0x8;
    private static final int VALUES_FLAG = 0x10;
    /**
     * Same bit as REFERENCES_FLAG: for a map it means entry objects exist, and for arrays and
     * collections it means elements can be listed.
     */
    public static final int ELEMENTS_FLAG = REFERENCES_FLAG;

    /**
     * What to collect from a container. NOT_A_MAP is used when no map flag is set, and the other
     * values come from the dialog; each label prefixes the tab title, as in "Keys of ...".
     */
    enum ElementKind {
        NOT_A_MAP("Elements"),
        ENTRIES("Entries"),
        KEYS("Keys"),
        VALUES("Values"),
        KEYS_AND_VALUES("Keys and values");

        @NotNull
        final String label;

        ElementKind(@NotNull String label) {
            this.label = label;
        }
    }

    /**
     * Settings in which the dialog's selector persists its state under "open-collection-elements".
     */
    @NotNull
    private final Settings target;

    public ContainedObjectsAction(@NotNull Settings target) {
        this.target = target;

        setTitle(TITLE);
        setDescription("View all elements of the selected arrays, collections, maps");
        setShortcut("shift F5");
    }

    /**
     * All array elements; or Collection elements; or Map keys / values / entries.
     *
     * @param refInstanceId a valid instance id
     */
    public static int elementFlags(@NotNull HeapSnapshot heap, int refInstanceId) {
        // Example: a map type whose hasEntryObjects, hasKeys and hasValues are all true gives
        // 0x1|0x4|0x8|0x10 = 0x1D, a non-primitive array gives 0x4, and a primitive array gives 0.
        int flags = NO_FLAGS;
        // Id 0 yields no flags, so callers can pass an id taken from the context without checking
        // it.
        if (refInstanceId == 0) return flags;

        if (heap.isArray(refInstanceId)) {
            if (heap.isPrimitiveArray(refInstanceId)) {
                // bitmap arrays are not opened
            } else {
                flags |= REFERENCES_FLAG;
            }
        } else {
            ContainerType type;
            // Non-array instances are classified by their class's container type; a null type
            // means not a container and leaves zero flags.
            type = heap.getClassOf(refInstanceId).getContainerType();

            if (type instanceof MapType) {
                MapType map = (MapType) type;
                flags |= MAP_FLAG; // may be zero size, but still a map
                if (map.hasEntryObjects()) {
                    flags |= REFERENCES_FLAG;
                }
                // Key and value bits are checked per instance, so two maps of the same class can
                // give different flags.
                if (map.hasKeys(heap, refInstanceId)) {
                    flags |= KEYS_FLAG;
                }
                if (map.hasValues(heap, refInstanceId)) {
                    flags |= VALUES_FLAG;
                }
            } else if (type instanceof ChunkedMapType) {
                // A chunked map with zero chunks gives no flags at all, unlike an empty plain map,
                // so it counts as nothing to open.
                if (heap.getChunkedMaps().getChunkCount(refInstanceId) > 0) {
                    flags |= (MAP_CHUNK_FLAG | REFERENCES_FLAG | KEYS_FLAG | VALUES_FLAG);
                }
            } else if (type != null) {
                flags |= REFERENCES_FLAG; // may be zero size, but still a container
            }
        }

        return flags;
    }

    /**
     * ORs the flags of the sample's members; the heap is taken from the set itself.
     */
    private static int containerFlags(@NotNull ObjectBitSet sample) {
        int flags = 0;
        HeapSnapshot heap = sample.getMemPart();
        for (BitSetIterator sampleElem = sample.iterator(); sampleElem.hasNext(); ) {
            flags |= elementFlags(heap, sampleElem.next());
            // Stops at the first map or chunked map, so later members are not checked. Example: an
            // array then a qualifying map gives 0x4, then 0x4|0x1D.
            if ((flags & (MAP_FLAG | MAP_CHUNK_FLAG)) != 0) break;
        }
        return flags;
    }

    /**
     * @return null if there is nothing to open or the choice was canceled
     */
    @Nullable2
    private static ElementKind chooseElementKind(int flags, @NotNull String title, @NotNull Settings target) {
        // The entries choice is offered when the reference bit is set, which for maps means entry
        // objects exist.
        boolean entries = (flags & ELEMENTS_FLAG) != 0;
        boolean keys = (flags & KEYS_FLAG) != 0;
        boolean values = (flags & VALUES_FLAG) != 0;
        // With none of the three bits, e.g. a map without entry objects, keys or values, the user
        // is told there is nothing and null is returned.
        if (!entries && !keys && !values) {
            MessageDialogs.showAbout("No objects to open");
            return null;
        }

        ElementsDialog kindSelectionDialog = new ElementsDialog(title, entries, keys, values, target);
        // selectedKind is read after showDialog returns and stays null unless onOk stored a kind.
        kindSelectionDialog.showDialog(TITLE);
        return kindSelectionDialog.selectedKind;
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
        SessionStatusPanel status = context.requireData(ContextKeys.tabKey);
        AppModel appModel = status.getConfig();
        HeapSnapshot heap = appModel.getHeapSnapshot();
        // The int from getObjectCount is used as an instance id; if it names an openable
        // container, that single object is opened and the node selection is ignored.
        int refInstanceId = ContextQueries.getObjectCount(context);
        // A single container in the context takes precedence over the node selection.
        if (elementFlags(heap, refInstanceId) != NO_FLAGS) {
            openElements(context, heap, refInstanceId, status);
            return;
        }

        NodeAction action = context.requireData(ContextKeys.nodeActionKey);
        ObjectBitSet sample = heap.newObjectSet();
        // The node action marks its objects into an empty set from the same heap.
        action.apply(sample);

        if (sample.isEmpty()) {
            MessageDialogs.showAbout("No objects are selected");
            return;
        }

        int flags = containerFlags(sample);
        if (flags == 0) {
            MessageDialogs.showAbout("Nothing to open: the selection contains no reference arrays, collections or maps");
            return;
        }

        ElementKind sampleKind;
        // The dialog is shown once for the whole sample. The chosen kind applies to every map in
        // it, while arrays and non-map collections in the same sample still contribute all their
        // elements.
        if ((flags & (MAP_FLAG | MAP_CHUNK_FLAG)) != 0) {
            sampleKind = chooseElementKind(flags, "The selection contains maps. Choose the map elements to open:", target);
        } else {
            sampleKind = ElementKind.NOT_A_MAP;
        }
        // A null kind means the choice was canceled or nothing was openable, so no tab is opened.
        if (sampleKind == null) return;

        ObjectBitSet result = heap.newObjectSet();
        // All containers add to one shared set, so an object held by several containers appears
        // once.
        for (BitSetIterator sampleElem = sample.iterator(); sampleElem.hasNext(); ) {
            int containerInstanceId = sampleElem.next();
            collectElements(heap, result, containerInstanceId, sampleKind);
        }

        if (result.isEmpty()) {
            MessageDialogs.showAbout("Nothing to open: all selected containers are empty or contain only null elements");
            return;
        }

        ActionUtils.prepare(context);
        // Titles come from the node action's title and description; stripElementsPrefix collapses
        // the prefix when that text already starts with "Elements of ".
        status.getTabs()
                .addTab(stripElementsPrefix("Elements of " + action.getTitle()),
                        new EventObjectsLink(
                                status.getSession(),
                                appModel,
                                result,
                                stripElementsPrefix("Elements of " + action.getDescription())
                        ));
    }

    /**
     * Opens one container named by the context; callers must pass an id for which elementFlags is
     * non-zero.
     */
    public static void openElements(
            @NotNull ComponentContext context,
            @NotNull HeapSnapshot heap,
            int refInstanceId,
            @NotNull SessionStatusPanel status
    ) {
        int flags = elementFlags(heap, refInstanceId);
        if (flags == 0) {
            Assertions.unreachable();
        }
        ElementKind refKind;
        Settings target = status.getSession().getSettings();
        // MAP_FLAG is tested first. Plain and chunked maps get different prompts but the same
        // kinds of choice.
        if ((flags & MAP_FLAG) != 0) {
            refKind = chooseElementKind(flags, "Choose the map elements to open:", target);
        } else if ((flags & MAP_CHUNK_FLAG) != 0) {
            refKind = chooseElementKind(flags, "Choose the map chunk elements to open:", target);
        } else {
            refKind = ElementKind.NOT_A_MAP;
        }

        if (refKind == null) return;

        // Reference arrays are checked up front so that an empty or reference-free array gets a
        // specific message; primitive arrays skip these checks.
        if (heap.isArray(refInstanceId)) {
            boolean bitmapArray = heap.isPrimitiveArray(refInstanceId);
            if (!bitmapArray) {
                if (heap.getArrayLength(refInstanceId, 0) == 0) {
                    MessageDialogs.showAbout("Nothing to open: the selected array is empty");
                    return;
                }
                // A reference count of 1 or less means no referenced objects, matching
                // collectElements, which reads references from index 1 on.
                if (heap.getRefCount(refInstanceId) <= 1) {
                    MessageDialogs.showAbout("Nothing to open: the selected array does not refer to any objects");
                    return;
                }
            }
        }

        ObjectBitSet result = heap.newObjectSet();
        collectElements(heap, result, refInstanceId, refKind);
        if (result.isEmpty()) {
            // An empty result is reported with a different message when the snapshot is a Portable
            // Heap Dump.
            if (heap.getSnapshotInfo().isPortableHeapDump()) {
                MessageDialogs.showAbout("Container element enumeration is not supported for a Portable Heap Dump");
            } else {
                MessageDialogs.showAbout("Nothing to open: the selected container is empty or contains only null elements");
            }
            return;
        }

        // The instance name goes into both the tab title and the link description, e.g. "Keys of "
        // followed by the name.
        String name = heap.getInstanceName(refInstanceId);

        ActionUtils.prepare(context);
        status.getTabs()
                .addTab(refKind.label + " of " + name,
                        new EventObjectsLink(status.getSession(), status.getConfig(), result,
                                refKind.label + " of " + name));
    }

    private static void collectElements(
            @NotNull HeapSnapshot heap,
            @NotNull ObjectBitSet result,
            int refInstanceId,
            @NotNull ElementKind refKind
    ) {
        // Reference arrays are read directly: index 0 is skipped and indices 1 to getRefCount
        // minus 1 are marked, so refKind plays no part for them.
        if (heap.isArray(refInstanceId) && !heap.isPrimitiveArray(refInstanceId)) {
            for (int hid = 1, n = heap.getRefCount(refInstanceId); hid < n; hid++) {
                result.mark(heap.getReference(refInstanceId, hid));
            }
            return;
        }

        ContainerType type = heap.getClassOf(refInstanceId).getContainerType();
        // Instances whose class is not a container add nothing.
        if (type == null) return;

        MapEntryIterator entries;
        if (type instanceof ChunkedMapType) {
            // Zero-chunk chunked maps return before any entry iterator is requested.
            if (heap.getChunkedMaps().getChunkCount(refInstanceId) == 0) return;
            entries = ((ChunkedMapType) type).entries(heap, refInstanceId);
        } else if (type instanceof MapType) {
            entries = ((MapType) type).entries(heap, refInstanceId);
        } else {
            // Non-map collections mark every element regardless of refKind.
            for (ElementIterator sampleElem = type.elements(heap, refInstanceId);
                    sampleElem.hasNext(); ) {
                result.mark(sampleElem.nextObject());
            }
            return;
        }

        // Each pass pulls from the iterator with nextKey, next or nextObject according to refKind.
        // Callers pass NOT_A_MAP only when no map flag was set, so map entries are always read
        // with one of the other kinds.
        for (; entries.hasNext(); ) {
            if (refKind == ElementKind.KEYS) {
                result.mark(entries.nextKey());
            } else if (refKind == ElementKind.VALUES) {
                result.mark(entries.next());
            } else if (refKind == ElementKind.KEYS_AND_VALUES) {
                result.mark(entries.nextKey());
                result.mark(entries.next());
            } else if (refKind == ElementKind.ENTRIES) {
                result.mark(entries.nextObject());
            }
        }
    }

    /**
     * Removes a leading "Elements of " while it appears twice in a row. Example: "Elements of
     * Elements of Elements of X" loses one prefix per pass and ends as "Elements of X".
     */
    private static String stripElementsPrefix(String s) {
        String prefix = "Elements of ";
        while (s.startsWith(prefix + prefix)) {
            s = s.substring(prefix.length());
        }
        return s;
    }

    @Override
    public void update(@NotNull ComponentContext context) {
        // Disabled when the context has no heap snapshot. Otherwise it is enabled for a single
        // openable container or for any node action, since the sample itself is only checked in
        // perform.
        HeapSnapshot heap = ContextQueries.findTargetSet(context);
        if (heap == null) {
            setEnabled(false);
            return;
        }
        int instanceId = ContextQueries.getObjectCount(context);
        setEnabled(elementFlags(heap, instanceId) != NO_FLAGS ||
                context.hasData(ContextKeys.nodeActionKey));
    }

    /**
     * Lists only the kinds the flags allow, and stores the picked one in selectedKind on OK or
     * when a row is activated.
     */
    private static final class ElementsDialog extends DialogPanel {

        @NotNull
        private final TreeTable<ElementKind> targetSelector;

        @Nullable2
        public ElementKind selectedKind;

        public ElementsDialog(@NotNull String title, boolean entries, boolean keys, boolean values, @NotNull Settings target) {
            PanelBuilder panel = new PanelBuilder();
            panel.addText(title).setBottomGap(5);
            // The order is keys, values, keys and values, then entries; KEYS_AND_VALUES is listed
            // only when both keys and values exist.
            ElementKind[] kinds = CollectionUtils.withoutNulls(new ElementKind[]{
                    keys ? ElementKind.KEYS : null,
                    values ? ElementKind.VALUES : null,
                    keys && values ? ElementKind.KEYS_AND_VALUES : null,
                    entries ? ElementKind.ENTRIES : null
            });
            targetSelector = new TreeTableBuilder<ElementKind>()
                    .model(new TreeModelBase<ElementKind>(new ElementKind[0]) {
                        @Override
                        @NotNull
                        protected ElementKind[] getRootNodes() {
                            return kinds;
                        }
                    })
                    .column(new ColumnBuilder<ElementKind>("Target", Enum::compareTo, new CellRenderer<ElementKind>() {
                        @Override
                        protected void render(@NotNull ChangeEvent<? extends ElementKind> event) {
                            appendText(event.value.label);
                        }
                    }))
                    .onActivate((selector) -> {
                        onOk();
                        return true;
                    })
                    .sortable(false)
                    .persistence(target, "open-collection-elements")
                    .build();
            // Hiding the header leaves a plain list of labels.
            targetSelector.getTableHeader().setVisible(false);
            panel.add(
                    new ScrollableTree(targetSelector) {
                        @Override
                        public Dimension getPreferredSize() {
                            Insets insets = getInsets();
                            // The height fits exactly one row per kind plus insets, e.g. three
                            // kinds with 20-pixel rows and 2-pixel top and bottom insets give 64;
                            // the width is fixed at 500.
                            return new Dimension(500, targetSelector.getRowHeight() * kinds.length + insets.bottom + insets.top);
                        }
                    }
            );

            setFocusComponent(targetSelector);
            getOkAction().setTitle("Open");
            add(panel.build(), BorderLayout.CENTER);
        }

        @Override
        public void onOk() {
            ElementKind elementKind = targetSelector.getSelectedValue();
            // With no row selected, onOk throws instead of closing, so selectedKind stays null.
            if (elementKind == null) throw new SnapshotException("Select target");
            closeWithResult(0);
            selectedKind = elementKind;
        }
    }
}
