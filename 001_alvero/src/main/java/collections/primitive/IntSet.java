/*
 * An IntBitSet subtype whose instances start empty, just as IntBitSet() does.
 */
package collections.primitive;

public class IntSet extends IntBitSet {
  public IntSet(int capacity) {
  }
}
