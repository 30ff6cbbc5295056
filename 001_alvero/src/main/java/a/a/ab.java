/*
 * An IntIntMap whose aV stores a value and cP reads it; an absent key reads 0.
 */
package a.a;

import collections.primitive.IntIntMap;

public class ab extends IntIntMap {
  public void aV(int key, int value) {
    put(key, value);
  }

  public int cP(int key) {
    return get(key);
  }
}
