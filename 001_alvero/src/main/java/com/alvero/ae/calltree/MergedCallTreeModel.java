/*
 * Tree model for the merged call tree. It has one root row per root method, children fetched
 * lazily from a CallTreeBuilder, a tree column, and one value column per measure. Root rows wrap
 * the builder's root nodes and record their value arrays as per-root totals for percentage
 * display. Child rows wrap SourcePoints. Calls back into the row's own root method become text
 * rows with no children instead. collectPath gives the heap-marking action a row's method path and
 * the frames to start from.
 */
package com.alvero.ae.calltree;

import com.alvero.app.AppResources;
import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.AllocationMarker;
import com.alvero.method.AppModel;
import com.alvero.method.CallGraph;
import com.alvero.method.Measure;
import com.alvero.method.MethodInfo;
import com.alvero.method.bits.Ancestry;
import com.alvero.help.AbstractMeasureColumn;
import com.alvero.help.CallTreeOptions;
import com.alvero.help.Scope;
import com.alvero.ui.tree.ColumnBuilder;
import com.alvero.ui.tree.TreeModelBase;
import com.alvero.util.IllegalIndexException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

final class MergedCallTreeModel extends TreeModelBase {
    private final @NotNull AppModel session;

    private final MethodInfo @NotNull [] rootMethods;

    private final Measure @NotNull [] measures;

    /**
     * Per root index, the totals used as 100% in percentage columns. They stay zero until
     * createRootNodes points each entry at that root node's own values array.
     */
    private final long @NotNull [] [] selfTimes;

    private final @NotNull CallTreeBuilder treeBuilder;



    /**
     * Shows one measure's value for a row, scaled by the measure's unit divisor.
     */
    private final class MeasureColumn extends AbstractMeasureColumn {
        private final @NotNull Measure measure;

        private final int measureIndex;

        public MeasureColumn(@NotNull Measure measure, int measureIndex, @NotNull CallTreeOptions options) {
            super(measure, options);
            this.measure = measure;
            this.measureIndex = measureIndex;
            // measureIndex must point at this same measure in measures, because rows store their
            // values by that index.
            if (measures[measureIndex] != measure) Assertions.fail();
        }

        @Override
        protected void update(@NotNull TreeRowData row) {
            long scale = measure.getUnitDivisor();
            setValue(row.values[measureIndex], scale);
            annotate(row, session.getSession(), "");
            if (measure.isPercentageShown()) {
                // depth holds the node's root index, so the total is that root's value for this
                // measure. For example, a root value of 5000 with divisor 1000 gives a total of 5;
                // integer division drops any remainder.
                setTotal(selfTimes[((SourcePoint) row.data).depth][measureIndex] / scale);
            }
        }
    }

    public MergedCallTreeModel(
            final @NotNull AppResources appResources,
            final @NotNull AppModel session,
            final MethodInfo @NotNull [] rootMethods,
            final Measure @NotNull [] measures,
            final @Nullable Ancestry exclude,
            final @NotNull Scope scope) {
        super(TreeNode.NO_NODES, new NodeFilter(measures));
        Assertions.assertNotEmpty(rootMethods);
        Assertions.assertNotEmpty(measures);
        this.session = session;
        this.rootMethods = rootMethods;
        this.measures = measures;
        selfTimes = new long[rootMethods.length][];
        Arrays.setAll(selfTimes, i -> new long[measures.length]);

        final CallTreeOptions options = CallTreeOptions.forScope(scope);
        // Column 0 is the tree column, so measure i sits at column 1 + i.
        addColumn(new ColumnBuilder<TreeNode>("Merged Call Tree", new NodeComparator(session),
                new CallNodeRenderer(appResources, session, CallNodeRenderer.RenderMode.DIRECT_CALL, options)));
        int initialMeasure = 0;
        for (int i = 0; i < measures.length; i++) {
            Measure p = measures[i];
            addColumn(ColumnBuilder.create(p.getName())
                    .description(p.getDescription())
                    .value(new MeasureColumn(p, i, options)));
            // The last default measure wins. If no measure is default, the first one becomes the
            // sort column.
            if (p.isDefault()) {
                initialMeasure = i;
            }
        }
        setSortColumn(getColumns().getColumn(1 + initialMeasure));
        // The builder computes the values of every root in this call, before any row is requested.
        treeBuilder = new CallTreeBuilder(session, this.measures, exclude, this.rootMethods);
    }

    /**
     * Fills path with the methods from the top row down to node. It returns the frames that
     * AllocationMarker.markMethodAllocations marks for the top row's method. leaf is overwritten
     * at each step upward, so after the loop it holds the top-most row's method, which is path[0]
     * after the reversal.
     */
    public Ancestry collectPath(@NotNull TreeRowData node, @NotNull ArrayList<MethodInfo> path) {
        MethodInfo leaf = null;
        for (TreeNode pn = node; pn != null; pn = (TreeNode) getParent(pn)) {
            final SourcePoint sn = (SourcePoint) ((TreeRowData) pn).data;
            path.add(sn.method);
            leaf = sn.method;
        }
        Collections.reverse(path);

        final CallGraph graph = session.getSession().getCallGraph();
        final Ancestry allocsOf = graph.newAncestry();
        AllocationMarker.markMethodAllocations(graph, leaf, allocsOf);
        return allocsOf;
    }

    @Override
    protected @NotNull Object[] getChildNodes(@NotNull Object e){
        return createChildNodes((TreeNode) e);
    }

    @Override
    protected @NotNull Object[] getRootNodes() {
        return createRootNodes();
    }

    /**
     * Each call also rebinds selfTimes to the root nodes' value arrays, which MeasureColumn reads
     * for its percentage totals.
     */
    protected @NotNull TreeNode @NotNull [] createRootNodes(){
        final TreeRowData[] rows = new TreeRowData[rootMethods.length];
        for (int i = 0; i < rootMethods.length; i++) {
            final SourcePoint ch = treeBuilder.getRootNode(i);
            rows[i] = new TreeRowData(ch);
            selfTimes[i] = ch.values;
        }
        return rows;
    }

    protected @NotNull TreeNode @NotNull [] createChildNodes(@NotNull TreeNode node){
        // Rows that are not TreeRowData get no children.
        if (!(node instanceof TreeRowData)) return TreeRowData.NO_ROWS;
        final Object ud = ((TreeRowData) node).data;
        if (!(ud instanceof SourcePoint)) {
            // Every TreeRowData this model creates wraps a SourcePoint, so any other data is
            // reported as an error.
            throw new IllegalIndexException(ud);
        }
        final SourcePoint sp = (SourcePoint) ud;
        ArrayList<SourcePoint> ns = treeBuilder.getChildren(sp);

        if (ns.isEmpty()) {
            return TreeRowData.NO_ROWS; // treat as leaf
        }

        final TreeNode[] rows = new TreeNode[ns.size()];
        for (int i = 0; i < rows.length; i++) {
            final SourcePoint ch = ns.get(i);
            // The builder keeps calls of the root method as zero-valued leaves. Here they are
            // shown as a text row naming the method, such as <Recursive call(s) of Foo.bar(...)>.
            if (ch.method == rootMethods[ch.depth]) {
                rows[i] = new DescribedText("<Recursive call(s) of " + ch.method.getDeclaringClass().getClassName()
                        + "."
                        + ch.method.getName()
                        + ch.method.getSignature().getDisplayText()
                        + ">");
            } else {
                rows[i] = new TreeRowData(ch);
            }
        }
        return rows;
    }
}
