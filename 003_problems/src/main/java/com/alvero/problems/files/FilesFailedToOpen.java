/*
 * Reports file records whose Open event ended with an exception. collectFindings walks the File
 * table together with its Open events. It adds a finding for each record whose Open event carries
 * an exception. The columns show the path and class from the File table, the exception text from
 * File.Open, and the open stack.
 */
package com.alvero.problems.files;

import com.alvero.core.Environment;
import com.alvero.inspection.InspectionSet;
import com.alvero.annotations.NotNull;
import com.alvero.problems.EventRecordWalker;
import com.alvero.problems.FindingColumns;
import com.alvero.problems.ProblemInspection;
import com.alvero.snapshot.SnapshotProvider;
import com.alvero.snapshot.Table;

import java.util.ArrayList;

public final class FilesFailedToOpen extends ProblemInspection {

    @SuppressWarnings("WeakerAccess")
    public FilesFailedToOpen(@NotNull Environment u, @NotNull SnapshotProvider nt, @NotNull InspectionSet set) {
        super(u, "Files failed to open", "files-failed-to-open", nt, set);
    }

    @Override
    @NotNull
    protected String getDescription() {
        return "Find file streams and random access files which failed to open.\n\n" +
                "Possible problems: in general, not necessarily a problem. " +
                "However, this information can be helpful to understand application logic.";
    }

    @Override
    protected void setupColumns (FindingColumns set) {
        set.addField("File Path", "Path", "File");
        // Unlike the other columns, this one reads from the File.Open event table, where the
        // exception text of the failed open is recorded.
        set.addField("Open Exception", "exception_str", "File.Open");
        set.addField("File Class", "Class", "File");
        set.addOpenStack("File Open Stack", "File");
    }


    @Override
    protected void collectFindings(@NotNull ArrayList<ProblemInspection.Finding> result) {
        // No reference to the walker is kept; each callback receives the collection table and
        // record together with the matching Open event table and record.
        new EventRecordWalker(snapshotProvider.getSnapshot(), "File", "Open") {
            @Override
            protected void onRecord(@NotNull Table collectionCmd, @NotNull Table openCmd, int collectionRecord, int openRecord) {
                if (openCmd.hasException(openRecord))
                    result.add(new RecordFinding(collectionCmd, collectionRecord));
            }
        };
    }
}
