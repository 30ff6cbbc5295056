/*
 * Walks the records of a resource's event table and pairs each event with the resource record that
 * shares its resource_object_id. Each pair goes to the subclass hook. The walk runs inside the
 * constructor, so onRecord is called before any subclass field initializer runs; the subclasses
 * shown are anonymous ones that capture locals.
 */
package com.alvero.problems;

import com.alvero.annotations.NotNull;
import com.alvero.snapshot.RecordIterator;
import com.alvero.snapshot.Snapshot;
import com.alvero.snapshot.Table;

/**
 * Calls onRecord, while it is constructed, for each event of the table "table.event" whose
 * resource has a record in "table".
 */
public abstract class EventRecordWalker {
    protected EventRecordWalker(@NotNull Snapshot snapshot, @NotNull String table, @NotNull String event) {
        Table collection = snapshot.getTables().find(table);
        Table events = snapshot.getTables().find(table + "." + event);
        // A missing resource table or event table produces no calls at all, not an error.
        if (collection == null || events == null) return;
        RecordIterator records = events.records();
        while (records.hasNext()) {
            int eventRecord = records.nextRecord();
            // findRelated gives -1 when no resource record matches or either table lacks the key
            // column, and such events are skipped.
            int collectionRecord = collection.findRelated(events, eventRecord);
            if (collectionRecord >= 0) onRecord(collection, events, collectionRecord, eventRecord);
        }
    }

    protected abstract void onRecord(@NotNull Table collectionCmd, @NotNull Table openCmd, int collectionRecord, int openRecord);
}
