package com.alvero.ae.hotspots;

/**
 * AGGREGATE: a node's value adds up those of the nodes below it.
 */
public enum MetricKind {
    AGGREGATE
}
