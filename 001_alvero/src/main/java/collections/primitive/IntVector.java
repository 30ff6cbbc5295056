/*
 * An IntList subtype whose constructor passes an initial capacity on to IntList.
 */
package collections.primitive;

import primitive.collections.IntList;

public class IntVector extends IntList {
  public IntVector(int capacity) {
    super(capacity);
  }
}
