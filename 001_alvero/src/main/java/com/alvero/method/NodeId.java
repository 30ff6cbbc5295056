package com.alvero.method;

import com.alvero.method.monitor.MonitorPoint;

/**
 * A call-tree row that stands for a frame of the frame table.
 */
public final class NodeId implements MethodRef, FrameNode, MonitorPoint {
  private final int id;

  public NodeId(int id) {
    this.id = id;
  }

  /**
   * Frames above 0; the root and ids that end parent chains are no method calls.
   */
  public static boolean isValid(int id) {
    return MethodRef.isValid(id);
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public int getMethodId() {
    return id;
  }

  public boolean isRoot() {
    return id == 0;
  }

  @Override
  public boolean isRootNode() {
    return isRoot();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof NodeId && ((NodeId) o).id == id;
  }

  @Override
  public int hashCode() {
    return id;
  }
}
