/*
 * Fieldless record; its class alone identifies the metric it defines.
 */
package com.alvero.youmonitor.report.maven;

import com.alvero.youmonitor.report.DataRecord;

public final class TotalTestCountData extends DataRecord {
}
