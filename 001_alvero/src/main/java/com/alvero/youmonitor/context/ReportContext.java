/*
 * Holds the recorded elements of a build and lets callers visit those of one type;
 * getTestStatistics uses that visit to total the test count and time of every suite.
 */
package com.alvero.youmonitor.context;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.ReportNode;
import com.alvero.youmonitor.tests.SuiteElement;

import java.util.List;
import java.util.function.Consumer;

/**
 * The elements recorded during one build, in the order they were recorded.
 */
public final class ReportContext {
    @NotNull
    private final List<? extends ReportNode> elements;

    public ReportContext(@NotNull List<? extends ReportNode> elements) {
        // The list is kept as given, not copied, so later changes to it show through.
        this.elements = elements;
    }

    public <T extends ReportNode> void forEachElement(@NotNull Class<T> type, @NotNull Consumer<? super T> action) {
        for (ReportNode element : elements) {
            // isInstance also matches subclasses and is false for null elements, so the cast
            // cannot fail.
            if (type.isInstance(element)) {
                action.accept(type.cast(element));
            }
        }
    }

    @NotNull
    public TestStatistics getTestStatistics() {
        TestStatistics statistics = new TestStatistics();
        forEachElement(SuiteElement.class, suite -> {
            statistics.testCount += suite.getTests().size();
            // Example: suites with 3 and 2 tests taking 40 and 60 ms give 5 tests and 100 ms.
            statistics.testDuration += suite.duration;
        });
        return statistics;
    }

    public static final class TestStatistics {
        private int testCount;
        private long testDuration;

        public int getTestCount() {
            return testCount;
        }

        public long getTestDuration() {
            return testDuration;
        }
    }
}
