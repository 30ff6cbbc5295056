package com.alvero.method.monitor;

/**
 * Data of a call-tree row that stands for a frame, with or without an owning thread.
 */
public interface MonitorPoint {
}
