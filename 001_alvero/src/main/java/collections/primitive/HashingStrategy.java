package collections.primitive;

/** How a StrategyHashMap hashes and compares its keys. */
public interface HashingStrategy<T> {
  int hashCodeOf(T object);

  boolean isEqual(T o1, T o2);
}
