/*
 * Checks the Maven and test-suite metrics against one fixed ReportContext. The count and duration
 * metrics are built from a data object that names a goal, phase, project or suite, and are then
 * computed over the context's elements. The set collectors gather the distinct names, and the
 * total metrics sum over every suite. Each expected value is traced by hand from the fixture.
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.youmonitor.build.MavenExecutionElement;
import com.alvero.youmonitor.build.MavenProjectElement;
import com.alvero.youmonitor.context.ReportContext;
import com.alvero.youmonitor.tests.SuiteElement;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MavenMetricsTest {
    /**
     * Two projects are listed, each followed by its executions and suites; an execution takes a
     * goal, then a phase, then a duration, so tree has a goal but an empty phase.
     */
    private final ReportContext build = new ReportContext(List.of(
            new MavenProjectElement("core", 4000),
            new MavenExecutionElement("resources", "process-resources", 100),
            new MavenExecutionElement("compile", "compile", 1500),
            new MavenExecutionElement("testCompile", "test-compile", 700),
            new MavenExecutionElement("test", "test", 2000),
            new SuiteElement("com.example.ParserTest", List.of("parsesEmpty", "parsesList", "rejectsJunk"), 300),
            new SuiteElement("com.example.WriterTest", List.of("writes"), 120),
            new MavenProjectElement("app", 2500),
            new MavenExecutionElement("compile", "compile", 900),
            new MavenExecutionElement("tree", "", 50)));

    @Test
    void countsElementsWithTheLabel() {
        MavenGoalCountMetric goals = new MavenGoalCountMetric(new MavenGoalData("compile"));
        assertEquals("Maven Goal Count: compile", goals.getName());
        assertEquals(2L, goals.compute(build));
        assertEquals(1L, new MavenPhaseCountMetric(new MavenPhaseData("test")).compute(build));
        assertEquals(0L, new MavenProjectCountMetric(new MavenProjectData("web")).compute(build));
    }

    @Test
    void addsDurationsOfElementsWithTheLabel() {
        // Goal compile sums 1500 from core and 900 from app to 2400; the app project's 2500 below
        // is its own element's duration, not the 950 of its executions.
        assertEquals(2400L, new MavenGoalDurationMetric(new MavenGoalDurationData("compile")).compute(build));
        assertEquals(2000L, new MavenPhaseDurationMetric(new MavenPhaseDurationData("test")).compute(build));
        assertEquals(2500L, new MavenProjectDurationMetric(new MavenProjectDurationData("app")).compute(build));
        assertEquals(300L, new SuiteDurationMetric(new SuiteDurationData("com.example.ParserTest")).compute(build));
    }

    @Test
    void countsTestsOfOneSuite() {
        assertEquals(3L, new SuiteTestCountMetric(new SuiteClassData("com.example.ParserTest")).compute(build));
    }

    @Test
    void collectsSetsOfNames() {
        assertEquals(Set.of("resources", "compile", "testCompile", "test", "tree"), new MavenGoalSet().collect(build));
        // The phase set leaves out the empty phase of the tree execution, while the goal set above
        // keeps tree.
        assertEquals(Set.of("process-resources", "compile", "test-compile", "test"), new MavenPhaseSet().collect(build));
        assertEquals(Set.of("core", "app"), new MavenProjectSet().collect(build));
    }

    @Test
    void totalsOverAllSuites() {
        TotalTestCountMetric count = new TotalTestCountMetric();
        assertEquals("Total Test Count", count.getName());
        // Three ParserTest tests plus one WriterTest test give 4, and 300 plus 120 give 420.
        assertEquals(4L, count.compute(build));
        assertEquals(420L, new TotalTestDurationMetric().compute(build));
    }
}
