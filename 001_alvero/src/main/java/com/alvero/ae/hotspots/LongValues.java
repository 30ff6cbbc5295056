package com.alvero.ae.hotspots;

/**
 * A number of each row.
 */
@FunctionalInterface
public interface LongValues<T> {
    long get(T row);

    /**
     * The values times factor, in thousandths: with a factor of 1/4000 a value of 1000 gives 250,
     * a share of 25.0%.
     */
    default LongValues<T> scaled(double factor) {
        return row -> Math.round(get(row) * factor * 1000);
    }
}
