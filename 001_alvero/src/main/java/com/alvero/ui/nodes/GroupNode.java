package com.alvero.ui.nodes;

/**
 * Data of a tree row that groups the rows below it.
 */
public final class GroupNode {
}
