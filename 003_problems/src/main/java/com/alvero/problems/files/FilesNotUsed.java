/*
 * Reports FileStream instances that were opened but never read from or written to. It wires the
 * path, class and open-stack columns to the File table and leaves the search to the base class's
 * collectNotUsed.
 */
package com.alvero.problems.files;

import com.alvero.core.Environment;
import com.alvero.inspection.InspectionSet;
import com.alvero.annotations.NotNull;
import com.alvero.problems.FindingColumns;
import com.alvero.problems.ProblemInspection;
import com.alvero.snapshot.SnapshotProvider;

import java.util.ArrayList;

public final class FilesNotUsed extends ProblemInspection {

    @SuppressWarnings("WeakerAccess")
    public FilesNotUsed(@NotNull Environment u, @NotNull SnapshotProvider nt, @NotNull InspectionSet set) {
        super(u, "Files opened but not used", "files-not-used", nt, set);
    }

    @Override
    @NotNull
    protected String getDescription() {
        return "Find instances of System.IO.FileStream which have been opened but no read/write operations have been performed." +
                "\n\nPossible problems: incorrect code." +
                "\n\nRecommendation: examine how the file objects are created and accessed.";
    }

    @Override
    protected void setupColumns (FindingColumns set) {
        set.addField("File Path", "Path", "File");
        set.addField("File Class", "Class", "File");
        set.addOpenStack("File Open Stack", "File");
    }


    @Override
    protected void collectFindings(@NotNull ArrayList<ProblemInspection.Finding> occurrences) {
        collectNotUsed("File", occurrences);
    }
}
