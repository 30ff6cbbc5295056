/*
 * Fieldless DataRecord whose class by itself tells its metric apart.
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.youmonitor.report.DataRecord;

public final class TotalTestDurationData extends DataRecord {
}
