/*
 * An IntKeyMap with short aliases, where axl gives an am walker over a copy of the current keys.
 */
package a.a;

import collections.primitive.IntKeyMap;

public class ak<V> extends IntKeyMap<V> {
  public void d(int key, V value) {
    put(key, value);
  }

  public V Q(int key) {
    return get(key);
  }

  public boolean kL() {
    return isEmpty();
  }

  public am axl() {
    return new am(this);
  }
}
