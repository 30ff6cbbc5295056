/*
 * Swing panel that shows the merged call tree for the given root methods. It builds a
 * MergedCallTreeModel and wraps it in a tree table with one column per measure, with settings
 * persisted under name. The table sits in a scroll pane in the panel's centre. The panel also
 * attaches the heap-marking node action, the settings binding, a scope supplier, and a popup menu
 * with the call-graph actions plus expand-selected.
 */
package com.alvero.ae.calltree;

import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.base.UiThread;
import com.alvero.method.Measure;
import com.alvero.method.MethodInfo;
import com.alvero.method.AppModel;
import com.alvero.method.bits.Ancestry;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.swing.Ui;
import com.alvero.help.PopupMenus;
import com.alvero.help.Scope;
import com.alvero.help.SettingEntry;
import com.alvero.help.export.ColumnFactory;
import com.alvero.ui.context.ContextKeys;
import com.alvero.ui.context.ContextRegistry;
import com.alvero.ui.action.ActionGroup;
import com.alvero.ui.tree.ScrollableTree;
import com.alvero.ui.tree.TreeTable;
import com.alvero.ui.tree.TreeTableBuilder;
import com.alvero.ui.tree.TreeTableMode;
import com.alvero.ui.treetools.TreeActions;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JPanel;

public final class CallTreePanel2 extends JPanel {
    @UiThread
    public CallTreePanel2(
            final @NotNull AppResources appResources,
            final @NotNull AppModel session,
            final MethodInfo @NotNull [] rootMethods,
            final Measure @NotNull [] measures,
            final @NotNull String name,
            final @NotNull ColumnFactory defaultFactory,
            final ActionGroup profilableCallGraph,
            final @NotNull SettingEntry treeSettingEntry,
            @Nullable ObjectBitSet profileData,
            @Nullable Ancestry exclude,
            final @NotNull Scope scope) {
        super(new BorderLayout());
        // The panel must be built on the Swing event dispatch thread, since the table and model
        // are created here.
        Assertions.checkEdt();
        Ui.install(this);
        // Empty root or measure arrays are rejected before any model work starts.
        Assertions.assertNotEmpty(rootMethods);
        Assertions.assertNotEmpty(measures);
        MergedCallTreeModel model = new MergedCallTreeModel(appResources, session, rootMethods, measures, exclude, scope);
        final TreeTableBuilder<TreeNode> tb = new TreeTableBuilder<TreeNode>();
        TreeTable<TreeNode> table = tb.model(model)
                .columnFactory(defaultFactory)
                .withDefaults().persistence(appResources.getSettings(), name).build();
        table.setMode(TreeTableMode.DEFAULT);
        add(new ScrollableTree(table), BorderLayout.CENTER);

        // This instance is not kept in a field. Its buildGraph passes the selected row to the
        // model's collectPath, which fills the method path from the top row down.
        new CallTreeViewBase(table, profileData) {
            @Override
            protected @NotNull Ancestry buildGraph(@NotNull TreeRowData node, @NotNull ArrayList<MethodInfo> path) {
                return model.collectPath(node, path);
            }
        };

        ContextRegistry.addBinding(table, treeSettingEntry);
        ContextRegistry.putSupplier(table, ContextKeys.scopeKey, () -> scope);
        PopupMenus.install(table, TreeActions.with(profilableCallGraph, TreeActions.Extra.EXPAND_SELECTED));
    }
}
