/*
 * Decides, from JVM system properties, which report contents and which file formats an export
 * produces. Each flag is read once, when the class is initialized, and only records whether its
 * property is present, so any value, even "false", turns it on. Content flags and format flags
 * form two separate groups. Within a group, setting no flag enables every member, while setting at
 * least one enables only the ones set. The filter flag belongs to neither group.
 */
package com.alvero.help.export;

import com.alvero.annotations.NotNull;

public final class ExportOptions {
  private static final boolean exportClassList = readFlag("export.class.list");
  private static final boolean exportClassLoaders = readFlag("export.class.loaders");
  private static final boolean exportStrings = readFlag("export.strings");

  /** CPU method list */
  private static final boolean exportCpuMethodList = readFlag("export.method.list.cpu");
  private static final boolean exportCallTree = readFlag("export.call.tree.cpu");

  /** Allocation method list */
  private static final boolean exportAllocMethodList = readFlag("export.method.list.alloc");

  private static final boolean exportSummary = readFlag("export.summary");
  private static final boolean exportProbes = readFlag("export.probes");
  private static final boolean exportTelemetry = readFlag("export.telemetry");
  private static final boolean exportCharts = readFlag("export.charts");

  /**
   * Outside both groups, so it has no enable-all default: when the property is absent, filters are
   * not applied.
   */
  private static final boolean applyFilters = readFlag("export.apply.filters");

  /**
   * When no content property is set, every content type is enabled.
   */
  private static final boolean anyExportFlag = exportClassList
                                               || exportClassLoaders
                                               || exportStrings
                                               || exportCpuMethodList
                                               || exportCallTree
                                               || exportAllocMethodList
                                               || exportSummary
                                               || exportProbes
                                               || exportTelemetry
                                               || exportCharts;

  /**
   * Every content getter follows this rule. With only export.summary set, anyExportFlag is true,
   * so this returns false. With no content property set, it returns true.
   */
  public static boolean isClassListEnabled() {
    return exportClassList || !anyExportFlag;
  }

  public static boolean isClassLoadersEnabled() {
    return exportClassLoaders || !anyExportFlag;
  }

  public static boolean isStringsEnabled() {
    return exportStrings || !anyExportFlag;
  }

  public static boolean isCpuMethodListEnabled() {
    return exportCpuMethodList || !anyExportFlag;
  }

  public static boolean isCallTreeEnabled() {
    return exportCallTree || !anyExportFlag;
  }

  public static boolean isAllocMethodListEnabled() {
    return exportAllocMethodList || !anyExportFlag;
  }

  public static boolean isSummaryEnabled() {
    return exportSummary || !anyExportFlag;
  }

  public static boolean isProbesEnabled() {
    return exportProbes || !anyExportFlag;
  }

  public static boolean isTelemetryEnabled() {
    // Also true when only export.charts is set, because the PNG charts are drawn from the
    // telemetry charts that this flag enables.
    return exportTelemetry || exportCharts || !anyExportFlag;
  }

  /**
   * The telemetry charts as PNG images too.
   */
  public static boolean isChartsEnabled() {
    return exportCharts || !anyExportFlag;
  }

  private static final boolean exportTxt = readFlag("export.txt");
  private static final boolean exportCsv = readFlag("export.csv");
  private static final boolean exportHtml = readFlag("export.html");
  private static final boolean exportXml = readFlag("export.xml");

  /**
   * The same enable-all rule applies to formats. With only export.csv set, isCsvEnabled is true
   * and the other three are false. With none set, all four are true.
   */
  private static final boolean anyFormatFlag = exportTxt || exportCsv || exportHtml
                                               || exportXml;

  public static boolean isTxtEnabled() {
    return exportTxt || !anyFormatFlag;
  }

  public static boolean isCsvEnabled() {
    return exportCsv || !anyFormatFlag;
  }

  public static boolean isHtmlEnabled() {
    return exportHtml || !anyFormatFlag;
  }

  public static boolean isXmlEnabled() {
    return exportXml || !anyFormatFlag;
  }

  public static boolean isApplyFiltersEnabled() {
    return applyFilters;
  }

  private static boolean readFlag(@NotNull String prop) {
    return System.getProperty(prop) != null;
  }
}
