/*
 * Keeps one CallMarker per marker owner and a last-in-first-out stack of pending marked node sets.
 * Sets pushed by callers are applied later, newest first, to the marks of the marker whose owner
 * is the set's root.
 */
package com.alvero.ae.calltree;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.FinalizerInfo;
import com.alvero.ui.Slot;

import java.util.ArrayList;
import java.util.HashMap;

import static com.alvero.contract.Assertions.fail;

public final class MarkerRegistry {
  public static final @NotNull Slot<MarkerRegistry> KEY = new Slot<>();
  /**
   * A null owner is a valid key here.
   */
  private final @NotNull HashMap<FinalizerInfo, CallMarker> markers = new HashMap<>();
  private final @NotNull ArrayList<MarkedNodes> stack = new ArrayList<>();

  @Nullable
  public CallMarker findMarker(@Nullable FinalizerInfo owner) {
    return markers.get(owner);
  }

  public @NotNull CallMarker getOrCreateMarker(@Nullable FinalizerInfo owner) {
    return markers.computeIfAbsent(owner, key -> new CallMarker());
  }

  public void push(@NotNull MarkedNodes nodes) {
    stack.add(nodes);
  }

  public boolean hasMarkedNodes() {
    return !stack.isEmpty();
  }

  public void applyAndPop() {
    // fail() is called when the stack is empty, when no marker exists for the popped set's root,
    // or when that marker has no marks.
    if (!hasMarkedNodes()) {
      fail();
    }

    MarkedNodes nodes = stack.remove(stack.size() - 1);
    CallMarker marker = markers.get(nodes.root);
    if (marker == null) {
      fail();
    }
    if (marker.marks == null) {
      fail();
    }
    nodes.applyMarks(marker.marks);
  }
}
