package com.alvero.help.views.summary;

/**
 * What objects are grouped by in a summary.
 */
public interface AggregateKey {
}
