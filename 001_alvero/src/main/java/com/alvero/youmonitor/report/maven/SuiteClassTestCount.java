/*
 * Element metric over SuiteElement nodes. count returns the size of the suite's test list, so a
 * suite with no tests counts 0. label returns the suite's class name. Both overrides cast the node
 * to SuiteElement first, so any other node type raises ClassCastException.
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.tests.SuiteElement;
import com.alvero.youmonitor.report.ElementMetric;
import com.alvero.youmonitor.ReportNode;

public final class SuiteClassTestCount extends ElementMetric {
    public SuiteClassTestCount(@NotNull String label) {
        super(SuiteElement.class, label);
    }

    // 读取数据
    @NotNull
    protected String readClassName(@NotNull SuiteElement element) {
        return element.className;
    }

    protected int countTests(@NotNull SuiteElement element) {
        return element.getTests().size(); // 节点下的测试数量
    }

    @Override
    protected int count(@NotNull ReportNode node) {
        return countTests((SuiteElement) node);
    }

    @Override
    @NotNull
    protected String label(@NotNull ReportNode node) {
        return readClassName((SuiteElement) node);
    }
}
