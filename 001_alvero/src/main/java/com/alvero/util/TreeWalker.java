/*
 * Walks a tree depth-first in pre-order without recursion, asking the subclass for each node's
 * visit result and children. The stack holds one children array per open level, and the index list
 * holds the next position in each. With root A, children B and C, and D under B, the visits come
 * A, B, D, C. STOP ends the walk, and SKIP_CHILDREN moves on to the next sibling.
 */
package com.alvero.util;

import primitive.collections.IntList;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
public abstract class TreeWalker<T>
{
    protected abstract @NotNull VisitResult visit(@Nullable T node);

    protected abstract @NotNull T[] children(@Nullable T node);

    public final void traverse(@Nullable T root)
    {
        ArrayList<T[]> stack = new ArrayList<T[]>();
        IntList indices = new IntList();
        VisitResult visitResult = visit(root);
        // The root's result is checked first; SKIP_CHILDREN on the root ends the walk just as STOP
        // does.
        if (visitResult != VisitResult.CONTINUE)
            return;
        push(stack, indices, children(root));
        while (!stack.isEmpty())
        {
            int s = stack.size() - 1;
            T[] level = stack.get(s);
            int index = indices.get(s);
            if (index >= level.length)
            {
                stack.remove(s);
                indices.removeAt(s);
                continue;
            }
            T node = level[index];
            visitResult = visit(node);
            if (visitResult == VisitResult.STOP)
                break;
            // The index advances before the children are pushed, so when the child level is popped
            // the walk resumes at the next sibling.
            indices.adjustValue(s, 1);
            if (visitResult == VisitResult.SKIP_CHILDREN)
                continue;
            push(stack, indices, children(node));
        }
    }

    private void push(@NotNull ArrayList<T[]> stack, @NotNull IntList indices, @NotNull T[] children)
    {
        // Empty arrays are never pushed, so every level holds at least one unvisited entry when it
        // is added.
        if (children.length == 0)
            return;
        stack.add(children);
        indices.add(0);
    }

    public enum VisitResult
    {
        CONTINUE,
        SKIP_CHILDREN,
        STOP
    }
}
