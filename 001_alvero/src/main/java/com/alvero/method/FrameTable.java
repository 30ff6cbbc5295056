package com.alvero.method;

import a.a.ab;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.method.bits.Ancestry;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The call tree of a session as frames: frame 0 is the root, every other frame has a parent and a
 * key into the frame store. A parent's children are distinct keys, listed in the order they were
 * added; -1 ends a child list, and the root's parent is -1.
 */
public final class FrameTable {
  public interface Consumer {
    void accept(int frame, @NotNull Entry entry);
  }

  /**
   * A frame's place in the tree: its parent and key packed into one long.
   */
  public static final class Entry {
    private final long key;

    Entry(int parent, int frameKey) {
      this.key = ((long) parent << 32) | (frameKey & 0xFFFFFFFFL);
    }

    public long getKey() {
      return key;
    }
  }

  @NotNull private final FrameStore store;
  @NotNull private final MethodTable methods;
  @NotNull private int[] parents = new int[256];
  @NotNull private int[] keys = new int[256];
  @NotNull private int[] firstChildren = new int[256];
  @NotNull private int[] lastChildren = new int[256];
  @NotNull private int[] nextSiblings = new int[256];
  @NotNull private final HashMap<Long, Integer> children = new HashMap<>();
  private int size;

  public FrameTable(@NotNull FrameStore store, @NotNull MethodTable methods) {
    this.store = store;
    this.methods = methods;
    parents[0] = -1;
    firstChildren[0] = -1;
    lastChildren[0] = -1;
    nextSiblings[0] = -1;
    size = 1;
  }

  public synchronized int size() {
    return size;
  }

  public synchronized int parentOf(int frame) {
    return parents[frame];
  }

  public synchronized int getFirstChild(int frame) {
    return firstChildren[frame];
  }

  public synchronized int getNextSibling(int frame) {
    return nextSiblings[frame];
  }

  /**
   * The frame-store key of the frame; 0 for the root.
   */
  public synchronized int getKey(int frame) {
    return keys[frame];
  }

  /**
   * The child of parent with the key, added as the last child if there is none.
   */
  public synchronized int findOrAddChild(int parent, int key) {
    long entryKey = new Entry(parent, key).key;
    Integer child = children.get(entryKey);
    if (child != null) {
      return child;
    }
    int frame = size;
    putFrame(frame, entryKey);
    return frame;
  }

  /**
   * Puts a frame under the parent and key packed in entryKey, as {@link Entry#getKey()} gives them.
   * Frames are put in id order, each after its parent.
   */
  public synchronized void putFrame(int frame, long entryKey) {
    int parent = (int) (entryKey >> 32);
    if (frame >= parents.length) {
      int length = Math.max(frame + 1, parents.length * 2);
      parents = Arrays.copyOf(parents, length);
      keys = Arrays.copyOf(keys, length);
      firstChildren = Arrays.copyOf(firstChildren, length);
      lastChildren = Arrays.copyOf(lastChildren, length);
      nextSiblings = Arrays.copyOf(nextSiblings, length);
    }
    parents[frame] = parent;
    keys[frame] = (int) entryKey;
    firstChildren[frame] = -1;
    lastChildren[frame] = -1;
    nextSiblings[frame] = -1;
    if (lastChildren[parent] == -1) {
      firstChildren[parent] = frame;
    } else {
      nextSiblings[lastChildren[parent]] = frame;
    }
    lastChildren[parent] = frame;
    children.put(entryKey, frame);
    size = Math.max(size, frame + 1);
  }

  /**
   * Widens the first and last line of each frame's method, which hold the range of its frame ids,
   * to take in the frame.
   */
  public synchronized void spanMethodFrames() {
    for (int frame = 1; frame < size; frame++) {
      MethodInfo method = findFrameInfo(frame);
      if (method != null) {
        method.setFirstLine(method.hasFirstLine() ? Math.min(method.getFirstLine(), frame) : frame);
        method.setLastLine(Math.max(method.getLastLine(), frame));
      }
    }
  }

  /**
   * Visits every frame but the root, in id order.
   */
  public void forEach(@NotNull Consumer consumer) {
    for (int frame = 1; frame < size(); frame++) {
      consumer.accept(frame, new Entry(parentOf(frame), getKey(frame)));
    }
  }

  /**
   * The line each frame on the path from the frame up to the root executes, by frame: the line a
   * frame's child on the path was called from. The frame itself has no entry unless it is reached
   * again as a parent.
   */
  @NotNull
  public ab getAncestors(int frame) {
    ab lines = new ab();
    for (int f = frame; f > 0; f = parentOf(f)) {
      lines.aV(parentOf(f), getLine(f));
    }
    return lines;
  }

  @NotNull
  public FrameRecord getRecord(int frame) {
    return store.get(getKey(frame));
  }

  public int getLine(int frame) {
    return getRecord(frame).line;
  }

  /**
   * The method of a frame; the root has none.
   */
  @NotNull
  public MethodInfo getFrameInfo(int frame) {
    return methods.getMethod(getRecord(frame).method);
  }

  /**
   * The nearest ancestor whose method the filter shows; 0 (the root) if there is none.
   */
  public int getVisibleParent(int frame) {
    int parent = parentOf(frame);
    while (parent > 0 && getFrameInfo(parent).enabled) {
      parent = parentOf(parent);
    }
    return parent;
  }

  /**
   * Null for the root and for ids past the table.
   */
  @Nullable
  public MethodInfo findFrameInfo(int frame) {
    if (frame <= 0 || frame >= size()) {
      return null;
    }
    return (MethodInfo) methods.get(getRecord(frame).method);
  }

  /**
   * Marks the frames from first to last, both included, that call the method.
   */
  public void markFrames(@NotNull Ancestry marked, int methodId, int first, int last) {
    for (int frame = Math.max(first, 1); frame <= last && frame < size(); frame++) {
      if (getRecord(frame).method == methodId) {
        marked.mark(frame);
      }
    }
  }
}
