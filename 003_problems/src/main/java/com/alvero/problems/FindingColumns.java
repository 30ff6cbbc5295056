/*
 * Builds the titled columns shown for an inspection's findings, each one a function from a finding
 * to its text. Every add method ends in addComputed, which appends a title and a function at the
 * same index, so getTitle and getValue refer to the same column for one column number. Values are
 * computed on each getValue call by looking up the record, in a named table of the snapshot, that
 * is related to the finding's own record.
 */
package com.alvero.problems;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.problems.ProblemInspection.Finding;
import com.alvero.problems.ProblemInspection.RecordFinding;
import com.alvero.snapshot.Column;
import com.alvero.snapshot.Snapshot;
import com.alvero.snapshot.Table;

import java.util.ArrayList;
import java.util.function.Function;

/**
 * The columns of an inspection's findings table. A field of another table is read from the record
 * of that table that belongs to the finding's resource.
 */
public final class FindingColumns {
    @NotNull private final Snapshot snapshot;
    @NotNull private final ArrayList<String> titles = new ArrayList<>();
    /**
     * This list is parallel to titles: index i holds the value function for titles.get(i).
     */
    @NotNull private final ArrayList<Function<Finding, String>> values = new ArrayList<>();

    FindingColumns(@NotNull Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    public void addField(@NotNull String title, @NotNull String column, @NotNull String table) {
        addComputed(title, finding -> {
            RecordFinding record = find(finding, table);
            // The value is null when no related record exists or the table has no such column, and
            // getValue then returns null.
            Column field = record == null ? null : record.table.getColumn(column);
            return field == null ? null : field.getValueText(record.record);
        });
    }

    public void addStackTrace(@NotNull String title, @NotNull String table) {
        addComputed(title, finding -> stackOf(find(finding, table)));
    }

    /**
     * The stack of the resource's "Open" event, or of its own record when it has none.
     */
    public void addOpenStack(@NotNull String title, @NotNull String table) {
        addComputed(title, finding -> {
            // For table "File" this looks in "File.Open" first and falls back to the "File" record
            // itself.
            RecordFinding open = find(finding, table + ".Open");
            return stackOf(open != null ? open : find(finding, table));
        });
    }

    public void addComputed(@NotNull String title, @NotNull Function<Finding, String> value) {
        titles.add(title);
        values.add(value);
    }

    public int getColumnCount() {
        return titles.size();
    }

    @NotNull
    public String getTitle(int column) {
        return titles.get(column);
    }

    @Nullable
    public String getValue(@NotNull Finding finding, int column) {
        // A column index outside 0 to getColumnCount() minus 1 throws from the list.
        return values.get(column).apply(finding);
    }

    @Nullable
    private RecordFinding find(@NotNull Finding finding, @NotNull String tableName) {
        // For a group finding this is its first record.
        RecordFinding own = finding.getRecord();
        Table table = snapshot.getTables().find(tableName);
        // findRelated returns the same record when the named table is the finding's own table.
        int record = table == null ? -1 : table.findRelated(own.table, own.record);
        return record < 0 ? null : new RecordFinding(table, record);
    }

    @Nullable
    private static String stackOf(@Nullable RecordFinding record) {
        // Frames are joined one per line, innermost first; a table with no frame column gives an
        // empty string.
        return record == null ? null : String.join("\n", record.table.getStack(record.record));
    }
}
