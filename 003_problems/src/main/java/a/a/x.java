package a.a;

import java.util.BitSet;
import java.util.function.IntPredicate;

/**
 * A set of non-negative ints.
 */
public final class x {
    private final BitSet values = new BitSet();

    public void add(int value) {
        values.set(value);
    }

    public boolean contains(int value) {
        return values.get(value);
    }

    public int size() {
        return values.cardinality();
    }

    /**
     * Calls the procedure for each value in ascending order until it returns false; returns
     * whether it went through all of them.
     */
    public boolean a(IntPredicate procedure) {
        for (int value = values.nextSetBit(0); value >= 0; value = values.nextSetBit(value + 1))
            if (!procedure.test(value)) return false;
        return true;
    }
}
