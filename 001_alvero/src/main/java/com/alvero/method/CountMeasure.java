package com.alvero.method;

/**
 * A measure whose values are counts.
 */
public abstract class CountMeasure extends Measure {
}
