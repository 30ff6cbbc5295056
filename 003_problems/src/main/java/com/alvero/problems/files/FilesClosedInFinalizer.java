/*
 * Reports file streams of class System.IO.FileStream that were closed by their finalizer rather
 * than by explicit code. The constructor registers the inspection's title and id with the base
 * class. setupColumns declares the path, class and open-stack columns, each read from the File
 * table, and collectFindings hands the actual search to the base class's collectClosedInFinalizer.
 */
package com.alvero.problems.files;

import com.alvero.core.Environment;
import com.alvero.inspection.InspectionSet;
import com.alvero.annotations.NotNull;
import com.alvero.problems.FindingColumns;
import com.alvero.problems.ProblemInspection;
import com.alvero.snapshot.SnapshotProvider;

import java.util.ArrayList;

public final class FilesClosedInFinalizer extends ProblemInspection {

    @SuppressWarnings("WeakerAccess")
    public FilesClosedInFinalizer(@NotNull Environment u, @NotNull SnapshotProvider nt, @NotNull InspectionSet set) {
        super(u, "Files closed in finalizer", "files-closed-in-finalizer", nt, set);
    }

    @Override
    @NotNull
    protected String getDescription() {
        return "Find instances of System.IO.FileStream which have been closed in their Finalize() method." +
                "\n\nPossible problems: incorrect code; resource leak." +
                "\n\nRecommendation: analyze the code which creates the file objects and ensure that " +
                "Close() is explicitly called in finally block.";
    }

    @Override
    protected void setupColumns (FindingColumns set) {
        set.addField("File Path", "Path", "File");
        set.addField("File Class", "Class", "File");
        set.addOpenStack("File Open Stack", "File");
    }

    @Override
    protected void collectFindings(@NotNull ArrayList<ProblemInspection.Finding> occurrences) {
        // The File table is searched and the search is limited to the single class name
        // System.IO.FileStream.
        collectClosedInFinalizer("File", occurrences, "System.IO.FileStream");
    }
}
