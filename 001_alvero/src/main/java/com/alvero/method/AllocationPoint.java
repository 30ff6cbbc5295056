package com.alvero.method;

/**
 * Data of a call-tree row that stands for where objects were allocated.
 */
public interface AllocationPoint {
}
