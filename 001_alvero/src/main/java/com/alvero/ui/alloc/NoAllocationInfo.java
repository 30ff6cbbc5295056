package com.alvero.ui.alloc;

/**
 * Data of the allocation-tree row that holds the objects whose allocation was not recorded.
 */
public final class NoAllocationInfo {
}
