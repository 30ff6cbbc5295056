/*
 * Name metric over SuiteElement nodes, built with a suite class label. label casts the node to
 * SuiteElement and returns its className via readClassName, so a node of another type raises
 * ClassCastException.
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.tests.SuiteElement;
import com.alvero.youmonitor.report.ElementNameMetric;
import com.alvero.youmonitor.ReportNode;

public final class SuiteClassName extends ElementNameMetric {

    public SuiteClassName(@NotNull String label) {
        super(SuiteElement.class, label);
    }

    // 读取数据
    @NotNull
    protected String readClassName(@NotNull SuiteElement element) {
        return element.className;
    }

    @Override // 展示名称
    @NotNull
    protected String label(@NotNull ReportNode node) {
        return readClassName((SuiteElement) node);
    }
}
