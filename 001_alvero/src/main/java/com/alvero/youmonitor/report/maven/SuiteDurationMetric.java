/*
 * Sets up a duration metric for one test suite class. The class builds a SuiteClassName calculator
 * and forms the name, for example "Test Suite Duration: FooTest".
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.report.DurationMetric;

public final class SuiteDurationMetric extends DurationMetric {

    public SuiteDurationMetric(@NotNull SuiteDurationData data) {
        super(data);
        setCalculator(new SuiteClassName(data.suiteClass));
        setName("Test Suite Duration: " + data.suiteClass);
    }
}
