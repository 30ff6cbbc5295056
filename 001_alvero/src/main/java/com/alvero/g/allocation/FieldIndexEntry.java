/*
 * Value key pairing a class id with a field index, compared componentwise.
 */
package com.alvero.g.allocation;

import com.alvero.help.views.summary.AggregateKey;

public record FieldIndexEntry(int classId, int fieldIndex) implements AggregateKey {
}
