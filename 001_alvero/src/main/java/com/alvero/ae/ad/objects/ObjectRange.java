/*
 * Represents a contiguous slice of a shared object-id array as a tree node that has one ObjectItem
 * child per id. getNode builds every child on its first call and reuses that array on later calls.
 * createSelection returns an action that marks the same slice in an ObjectBitSet.
 */
package com.alvero.ae.ad.objects;

import com.alvero.annotations.NotNull;
import com.alvero.g.allocation.DescribedItem;
import com.alvero.model.allocation.ObjectItem;
import com.alvero.method.sets.ObjectBitSet;
import com.alvero.help.NodeAction;
import com.alvero.ui.NodeContext;
import com.alvero.ui.nodes.NodeElement;

public class ObjectRange extends NodeElement {
  /**
   * Shared zero-length array for callers that have no ranges.
   */
  public static final ObjectRange[] EMPTY = new ObjectRange[0];

  private final long totalBytes;
  private final int offset;
  private final int count;
  /**
   * Shared array of which this node reads only indexes offset to offset + count - 1, so offset +
   * count must not exceed its length.
   */
  private final int[] objectIds;
  /**
   * Null until the first getNode call, after which it holds exactly count items.
   */
  private ObjectItem[] nodes;

  public ObjectRange(NodeContext context, int[] objectIds, int offset, int count, long totalBytes) {
    super(null, context);
    this.objectIds = objectIds;
    this.offset = offset;
    this.count = count;
    this.totalBytes = totalBytes;
  }

  @Override
  public int getChildCount() {
    return count;
  }

  @NotNull
  @Override
  public DescribedItem getNode(int index) {
    // child nodes are created lazily on first access
    if (nodes == null) {
      nodes = new ObjectItem[count];
      for (int i = count - 1; i >= 0; i--) {
        ObjectItem item = new ObjectItem(objectIds[offset + i], -1);
        nodes[i] = item;
      }
    }

    // There is no bounds check beyond the array's own, so an index outside 0 to count - 1 throws
    // ArrayIndexOutOfBoundsException.
    ObjectItem item = nodes[index];
    if (item == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return item;
  }

  protected String describeRange(int offset, int count) {
    // Converts the zero-based slice to a one-based inclusive label; for example, offset 10 and
    // count 5 give "Objects from 11 to 15".
    return "Objects from " + (offset + 1) + " to " + (offset + count);
  }

  public final long getTotalBytes() {
    return totalBytes;
  }

  public NodeAction createSelection() {
    return new NodeAction() {
      @Override
      public String getTitle() {
        return describeRange(offset, count);
      }

      @Override
      public String getDescription() {
        return getTitle();
      }

      @Override
      public void apply(@NotNull ObjectBitSet selection) {
        if (selection == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Marks objectIds[offset] through objectIds[offset + count - 1], so a count of 0 marks
        // nothing.
        for (int i = count - 1; i >= 0; i--) {
          selection.mark(objectIds[offset + i]);
        }
      }
    };
  }
}
