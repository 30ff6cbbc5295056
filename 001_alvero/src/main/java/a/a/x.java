/*
 * An IntBitSet whose a visits the values in ascending order until the predicate returns false.
 */
package a.a;

import collections.primitive.IntBitSet;

import java.util.function.IntPredicate;

public class x extends IntBitSet {
  public boolean a(IntPredicate procedure) {
    return forEach(procedure);
  }
}
