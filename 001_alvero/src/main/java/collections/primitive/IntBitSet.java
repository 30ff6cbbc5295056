package collections.primitive;

import java.util.BitSet;
import java.util.function.IntPredicate;

/** A set of non-negative ints. */
public class IntBitSet {
  private final BitSet bits = new BitSet();

  public IntBitSet() {
  }

  public IntBitSet(int[] values) {
    for (int value : values) bits.set(value);
  }

  public void add(int value) {
    bits.set(value);
  }

  public boolean contains(int value) {
    return value >= 0 && bits.get(value);
  }

  public int size() {
    return bits.cardinality();
  }

  public boolean isEmpty() {
    return bits.isEmpty();
  }

  /** The smallest value, or null when the set is empty. */
  public Integer first() {
    return bits.isEmpty() ? null : bits.nextSetBit(0);
  }

  public int[] toArray() {
    return bits.stream().toArray();
  }

  /** Visits the values in ascending order until the procedure returns false. */
  public boolean forEach(IntPredicate procedure) {
    for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
      if (!procedure.test(i)) return false;
    }
    return true;
  }
}
