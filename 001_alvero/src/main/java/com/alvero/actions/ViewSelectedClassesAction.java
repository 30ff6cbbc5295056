/*
 * Collects class ids for the current selection in a heap snapshot and opens them in a Classes tab
 * in reference-explorer selection mode. perform tries three sources in order. The first is a
 * single object from ContextQueries.getObjectCount. The second is the NodeAction's objects mapped
 * to their classes. The last is the class matched by findNodeIndex for an enclosing NodeView. If
 * all three give nothing, a message is shown and no tab opens.
 */
package com.alvero.actions;

import com.alvero.ui.action.ActionItem;
import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.HeapSnapshot;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.help.ComponentUtils;
import com.alvero.help.EventObjectsLink;
import com.alvero.help.ActionUtils;
import com.alvero.help.NodeAction;
import com.alvero.method.AppModel;
import com.alvero.ui.context.ComponentContext;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextQueries;
import com.alvero.ae.session.SessionStatusPanel;
import com.alvero.ui.tree.nodes.NodeView;
import com.alvero.util.MessageDialogs;

import javax.swing.JComponent;

/**
 * Open classes of objects in the focused/selected table
 */
public final class ViewSelectedClassesAction extends ActionItem {
    @NotNull
    private final AppResources session;

    public ViewSelectedClassesAction(@NotNull AppResources session) {
        this.session = session;
        setTitle("Selected Objects Class{l}");
        setDescription("View classes of the selected objects");
    }

    @Override
    public void perform(@NotNull ComponentContext context) {
        SessionStatusPanel tab = context.requireData(ContextKeys.tabKey);
        AppModel appModel = tab.getConfig();
        HeapSnapshot snapshot = appModel.getHeapSnapshot();

        ObjectBitSet evt;

        // A nonzero value is used as an object id, and only its class goes into the set; 0 means
        // no single object.
        int eventId = ContextQueries.getObjectCount(context);

        if (eventId != 0) {
            int classId = snapshot.getClassId(eventId);
            evt = snapshot.newObjectSet();
            evt.mark(classId);
        } else {
            NodeAction dQueries = context.getData(ContextKeys.nodeActionKey);

            if (dQueries != null) {
                // The temporary object set is closed by try-with-resources once its classes have
                // been copied into evt.
                try (ObjectBitSet classIds = snapshot.newObjectSet()) {
                    dQueries.apply(classIds);
                    evt = snapshot.getClassesOf(classIds);
                }
            } else {
                // Without a NodeAction, an empty set leaves the decision to the fallback below.
                evt = snapshot.newObjectSet();
            }

            // Fall back to the class shown by the selected node
            if (evt.isEmpty()) {
                int nodeIndex = findNodeIndex(context);

                if (nodeIndex != 0) {
                    evt.mark(nodeIndex);
                }
            }
        }

        if (evt.isEmpty()) {
            MessageDialogs.showAbout("No classes to open");
            return;
        }

        ActionUtils.prepare(context);
        tab.getTabs().addTab(
                "Classes",
                new EventObjectsLink(session, appModel, evt, "Classes", EventObjectsLink.Mode.SELECT_REF_EXPLORER)
        );
    }

    /**
     * Scans the snapshot's root class ids in order and returns the first one whose class loader id
     * equals the NodeView's class reference id and whose name equals the context's target name.
     * Returns 0 when there is no enclosing NodeView, no target name, no class reference or no
     * match, so 0 serves as the not-found value in both callers.
     */
    private static int findNodeIndex(@NotNull ComponentContext context) {
        JComponent component = context.getComponent();
        NodeView obsNodeV = ComponentUtils.findAncestor(NodeView.class, component);
        if (obsNodeV == null) return 0;
        String className = ContextQueries.findTargetName(context);
        if (className == null) return 0;
        HeapSnapshot snapshot = ContextQueries.findTargetSet(context);
        if (obsNodeV.classRef == null) return 0;
        int clsId = obsNodeV.classRef.getId();

        if (snapshot == null) Assertions.fail();
        for (int classId : snapshot.getRootClassIds()) {
            if (snapshot.getClassLoaderId(classId) == clsId &&
                    className.equals(snapshot.getClassInfo(classId).getName())
            ) return classId;
        }

        return 0;
    }

    @Override
    public void update(@NotNull ComponentContext context) {
        // findNodeIndex, and with it the root class scan, runs only when hasSnapshot is false.
        setEnabled(ContextQueries.hasSnapshot(context) || findNodeIndex(context) != 0);
    }
}
