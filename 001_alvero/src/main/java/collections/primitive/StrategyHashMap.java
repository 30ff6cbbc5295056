/*
 * Stores values under keys whose hash and equality come from a HashingStrategy rather than from
 * the keys' own methods. Each find and insert wraps its key in a Key, whose hashCode and equals
 * call the enclosing map's strategy, so the backing HashMap matches keys the way the strategy
 * does.
 */
package collections.primitive;

import java.util.HashMap;

/** A hash map whose keys are hashed and compared by a HashingStrategy. */
public class StrategyHashMap<K, V> {
  private final HashingStrategy<K> strategy;
  private final HashMap<Key, V> map = new HashMap<>();

  public StrategyHashMap(HashingStrategy<K> strategy) {
    this.strategy = strategy;
  }

  public V find(K key) {
    return map.get(new Key(key));
  }

  public void insert(K key, V value) {
    map.put(new Key(key), value);
  }

  /**
   * A new Key is made on every call, and it reaches the strategy through its enclosing map
   * instance.
   */
  private final class Key {
    private final K key;

    Key(K key) {
      this.key = key;
    }

    @Override
    public int hashCode() {
      return strategy.hashCodeOf(key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object o) {
      return o instanceof StrategyHashMap<?, ?>.Key other && strategy.isEqual(key, (K) other.key);
    }
  }
}
