/*
 * An object id used as an aggregation key; as a record, two entries are equal when their ids are.
 */
package com.alvero.g.allocation;

import com.alvero.help.views.summary.AggregateKey;

public record ObjectIndexEntry(int objectId) implements AggregateKey {
}
