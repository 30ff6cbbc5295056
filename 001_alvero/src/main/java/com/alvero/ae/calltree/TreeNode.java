/*
 * Type of the rows these models list, with a shared empty array.
 */
package com.alvero.ae.calltree;

/**
 * @see TreeRowData
 */
public interface TreeNode extends TreeNode2 {
  TreeNode[] NO_NODES = new TreeNode[0];
}
