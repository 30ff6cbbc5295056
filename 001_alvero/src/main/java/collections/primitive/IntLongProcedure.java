package collections.primitive;

/** A visitor of int-long pairs; returning false stops the walk. */
@FunctionalInterface
public interface IntLongProcedure {
  boolean execute(int key, long value);
}
