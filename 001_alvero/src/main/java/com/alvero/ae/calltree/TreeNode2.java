/*
 * Empty marker type that render casts every cell value to.
 */
package com.alvero.ae.calltree;

public interface TreeNode2 {
}
