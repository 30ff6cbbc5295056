/*
 * Base of the snapshot inspections. The constructor adds the instance to the given InspectionSet,
 * and subclasses supply a description, the column setup and the finding collection, which the
 * final methods wrap into new column sets and finding lists. The protected helpers read event
 * tables through EventRecordWalker, relating each event to its resource record by
 * resource_object_id. They find resources closed in a finalize method, resources never closed, and
 * resources with no events besides open and close. Findings point at records as a RecordFinding,
 * or as a GroupFinding when several records make one finding.
 */
package com.alvero.problems;

import a.a.x;

import com.alvero.annotations.NotNull;
import com.alvero.core.Environment;
import com.alvero.inspection.InspectionSet;
import com.alvero.snapshot.Column;
import com.alvero.snapshot.RecordIterator;
import com.alvero.snapshot.Snapshot;
import com.alvero.snapshot.SnapshotProvider;
import com.alvero.snapshot.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * An inspection of a snapshot's event tables. It registers itself in its set when created.
 */
public abstract class ProblemInspection {
    @NotNull protected final SnapshotProvider snapshotProvider;
    @NotNull private final String title;

    protected ProblemInspection(@NotNull Environment environment, @NotNull String title, @NotNull String id,
                                @NotNull SnapshotProvider snapshotProvider, @NotNull InspectionSet set) {
        this.title = title;
        this.snapshotProvider = snapshotProvider;
        // Registering from the constructor publishes this object before the subclass constructor
        // body has run.
        set.add(this);
    }

    @NotNull
    public final String getTitle() {
        return title;
    }

    @NotNull
    public final String getSummary() {
        return getDescription();
    }

    @NotNull
    public final FindingColumns createColumns() {
        // Each call creates a new FindingColumns on the snapshot the provider returns at that
        // moment.
        FindingColumns columns = new FindingColumns(snapshotProvider.getSnapshot());
        setupColumns(columns);
        return columns;
    }

    @NotNull
    public final ArrayList<Finding> findProblems() {
        // Each call starts a new list, so findings are never cached between calls.
        ArrayList<Finding> findings = new ArrayList<>();
        collectFindings(findings);
        return findings;
    }

    @NotNull
    protected abstract String getDescription();

    protected abstract void setupColumns(FindingColumns set);

    protected abstract void collectFindings(@NotNull ArrayList<Finding> occurrences);

    /**
     * Records of the table whose resource was closed by a finalize method, of the given classes
     * only when any are given.
     */
    protected final void collectClosedInFinalizer(@NotNull String table, @NotNull ArrayList<Finding> findings, @NotNull String... classes) {
        // An empty classes argument means no class filter.
        List<String> accepted = Arrays.asList(classes);
        new EventRecordWalker(snapshotProvider.getSnapshot(), table, "Close") {
            @Override
            protected void onRecord(@NotNull Table collection, @NotNull Table close, int record, int closeRecord) {
                Column type = collection.getColumn("Class");
                // When classes are given, a record is skipped if its table has no Class column or
                // its class is not in the list.
                if (!accepted.isEmpty() && (type == null || !accepted.contains(type.getValueText(record)))) return;
                for (String frame : close.getStack(closeRecord)) {
                    // Any frame whose text contains ".finalize(" in any letter case counts; the
                    // first match adds the record once and stops the scan.
                    if (frame.toLowerCase(Locale.ROOT).contains(".finalize(")) {
                        findings.add(new RecordFinding(collection, record));
                        return;
                    }
                }
            }
        };
    }

    protected final void collectNotClosed(@NotNull String table, @NotNull ArrayList<Finding> findings) {
        Snapshot snapshot = snapshotProvider.getSnapshot();
        // A resource record is reported when no Close event record relates to it.
        collectRecordsNotIn(snapshot, table, recordsWithEvent(snapshot, table, "Close"), findings);
    }

    /**
     * Records of the table with no event besides their opening and closing.
     */
    protected final void collectNotUsed(@NotNull String table, @NotNull ArrayList<Finding> findings) {
        Snapshot snapshot = snapshotProvider.getSnapshot();
        x used = new x();
        for (Table events : snapshot.getTables()) {
            String name = events.getName();
            // Only event tables of this resource, named "table.event", are considered.
            if (!name.startsWith(table + ".")) continue;
            String event = name.substring(table.length() + 1);
            // Deeper names and the Open and Close tables do not count as use: for table File,
            // File.Read is scanned, but File.Open and File.Read.X are not.
            if (event.contains(".") || event.equals("Open") || event.equals("Close")) continue;
            recordsWithEvent(snapshot, table, event).a(record -> {
                used.add(record);
                return true;
            });
        }
        collectRecordsNotIn(snapshot, table, used, findings);
    }

    private static void collectRecordsNotIn(@NotNull Snapshot snapshot, @NotNull String table, @NotNull x excluded, @NotNull ArrayList<Finding> findings) {
        Table records = snapshot.getTables().find(table);
        // A missing resource table gives no findings.
        if (records == null) return;
        RecordIterator iterator = records.records();
        while (iterator.hasNext()) {
            int record = iterator.nextRecord();
            // Findings keep the table's record order.
            if (!excluded.contains(record)) findings.add(new RecordFinding(records, record));
        }
    }

    /**
     * Records of the table that have at least one record in the table "table.event".
     */
    @NotNull
    protected static x recordsWithEvent(@NotNull Snapshot snapshot, @NotNull String table, @NotNull String event) {
        x records = new x();
        // The walker runs inside its constructor, so records is filled before it is returned.
        new EventRecordWalker(snapshot, table, event) {
            @Override
            protected void onRecord(@NotNull Table collection, @NotNull Table events, int record, int eventRecord) {
                records.add(record);
            }
        };
        return records;
    }

    public abstract static class Finding {
        @NotNull
        public abstract RecordFinding getRecord();
    }

    public static class RecordFinding extends Finding {
        @NotNull public final Table table;
        public final int record;

        public RecordFinding(@NotNull Table table, int record) {
            this.table = table;
            this.record = record;
        }

        @NotNull
        @Override
        public RecordFinding getRecord() {
            return this;
        }
    }

    /**
     * Several records that make one finding together.
     */
    public static class GroupFinding extends Finding {
        @NotNull public final RecordFinding[] occurrences;

        public GroupFinding(@NotNull RecordFinding[] occurrences) {
            this.occurrences = occurrences;
        }

        @NotNull
        @Override
        public RecordFinding getRecord() {
            // The group's first record stands for the whole group wherever one record is read, as
            // in FindingColumns; an empty array makes this throw.
            return occurrences[0];
        }
    }
}
