package com.alvero.youmonitor.report;

/**
 * The stored definition of a metric: what it measures, read and written with Gson.
 */
public abstract class DataRecord {
}
