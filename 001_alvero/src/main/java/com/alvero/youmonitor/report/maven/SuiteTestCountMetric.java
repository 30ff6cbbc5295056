/*
 * Sets up a metric counting the tests in one suite class, using SuiteClassTestCount. The title
 * stays fixed, while the name adds the class, for example "Test Count in Suite: FooTest".
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.report.CountMetric;

public class SuiteTestCountMetric extends CountMetric {

    public SuiteTestCountMetric(@NotNull SuiteClassData data) {
        super(data);
        setCalculator(new SuiteClassTestCount(data.suiteClass));
        setTitle("Test Count in Suite");
        setName("Test Count in Suite: " + data.suiteClass);
    }
}
