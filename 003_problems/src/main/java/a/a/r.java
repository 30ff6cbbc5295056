package a.a;

import java.util.Arrays;

/**
 * A growing list of ints.
 */
public final class r {
    private int[] values;
    private int size;

    public r(int capacity) {
        values = new int[Math.max(capacity, 1)];
    }

    public void dM(int value) {
        if (size == values.length) values = Arrays.copyOf(values, size * 2);
        values[size++] = value;
    }

    public int cR(int index) {
        if (index >= size) throw new IndexOutOfBoundsException(index);
        return values[index];
    }

    public int size() {
        return size;
    }

    public boolean kL() {
        return size == 0;
    }
}
