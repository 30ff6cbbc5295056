/*
 * Report node for one test class; ReportContext.getTestStatistics counts its tests by the size of
 * this list.
 */
package com.alvero.youmonitor.tests;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.ReportNode;

import java.util.List;

/**
 * One test class that ran, with the names of its tests.
 */
public final class SuiteElement extends ReportNode {
    @NotNull
    public final String className;
    @NotNull
    private final List<String> tests;

    public SuiteElement(@NotNull String className, @NotNull List<String> tests, long duration) {
        super(duration);
        this.className = className;
        // Stored as given, not copied; getTests returns this same list.
        this.tests = tests;
    }

    @NotNull
    public List<String> getTests() {
        return tests;
    }
}
