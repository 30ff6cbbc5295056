/*
 * Maps a node index to a long value. Its default methods wrap that mapping to give a node's own
 * part: its value minus the sum of its children's values, floored at zero.
 */
package com.alvero.ae.hotspots;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.FrameTable;
import com.alvero.method.ProfilingSession;
import com.alvero.ae.calltree.CallMarker;

/**
 * Computes a value for a node.
 */
@FunctionalInterface
public interface NodeValueFunction {
    long get(int currentNode);


    /**
     * Same as exclusiveWith with no call marker.
     */
    default NodeValueFunction exclusive(@NotNull ProfilingSession session) {
        return exclusiveWith(session, null);
    }

    default NodeValueFunction exclusiveWith(@NotNull ProfilingSession session, @Nullable CallMarker filter) {
        return node -> {
            // Indices of zero or below yield 0, so node 0 has no own value.
            if (node <= 0) {
                return 0;
            } else {
                long children = 0;
                int[] subtrees = session.dominators().childrenOf(node, filter);
                for (int child : subtrees) {
                    children += get(child);
                }
                // Example: a node valued 100 whose children hold 30 and 50 yields 20; children
                // summing to 120 yield 0, not minus 20.
                long selfValue = get(node) - children;
                return selfValue >= 0 ? selfValue : 0;
            }
        };
    }

    default NodeValueFunction exclusiveByDominators(@NotNull ProfilingSession session) {
        return node -> {
            if (node <= 0) {
                return 0;
            } else {
                long children = 0;
                FrameTable frameTable = session.getFrameTable();
                // Children come from the frame table's first-child and next-sibling links, ending
                // at -1, rather than from session.dominators().
                for (int child=frameTable.getFirstChild(node);child != -1;child=frameTable.getNextSibling(child)){
                    children += get(child);
                }
                long selfValue = get(node) - children;
                return selfValue >= 0 ? selfValue : 0;
            }
        };
    }
}
