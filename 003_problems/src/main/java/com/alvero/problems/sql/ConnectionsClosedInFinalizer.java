/*
 * Reports database connections from the SQL table that were closed by their finalizer. It declares
 * the connection string, class and open-stack columns, all read from the SQL table, and hands the
 * search to the base class's collectClosedInFinalizer. Unlike the file inspection, it passes no
 * class name.
 */
package com.alvero.problems.sql;

import com.alvero.core.Environment;
import com.alvero.inspection.InspectionSet;
import com.alvero.annotations.NotNull;
import com.alvero.problems.FindingColumns;
import com.alvero.problems.ProblemInspection;
import com.alvero.snapshot.SnapshotProvider;

import java.util.ArrayList;

public final class ConnectionsClosedInFinalizer extends ProblemInspection {

    @SuppressWarnings("WeakerAccess")
    public ConnectionsClosedInFinalizer(@NotNull Environment u, @NotNull SnapshotProvider nt, @NotNull InspectionSet set) {
        super(u, "Connections closed in finalizer", "connections-closed-in-finalizer", nt, set);
    }

    @Override
    @NotNull
    protected String getDescription() {
        return "Find database connections which have been closed in their Finalize() method." +
                "\n\nPossible problems: incorrect code; resource leak." +
                "\n\nRecommendation: analyze the code which handles connections and ensure that " +
                "Close() is explicitly called in finally block.";
    }

    @Override
    protected void setupColumns (FindingColumns set) {
        set.addField("Connection String", "Connection String", "SQL");
        set.addField("Connection Class", "Class", "SQL");
        set.addOpenStack("Connection Open Stack", "SQL");
    }

    @Override
    protected void collectFindings(@NotNull ArrayList<ProblemInspection.Finding> occurrences) {
        // An empty array is passed where the file inspection passes System.IO.FileStream, so no
        // class name is given for the SQL table.
        collectClosedInFinalizer("SQL", occurrences, new String[0]);
    }
}
