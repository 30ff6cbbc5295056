/*
 * A LongKeyMap with aliases, where axm returns the values as a new array in key insertion order.
 */
package a.a;

import collections.primitive.LongKeyMap;

public class bf<V> extends LongKeyMap<V> {
  public V cZ(long key) {
    return get(key);
  }

  public void b(long key, V value) {
    put(key, value);
  }

  public Object[] axm() {
    return values();
  }
}
