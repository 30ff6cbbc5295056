/*
 * Reports File records that are still open, leaving out the three standard streams.
 * collectFindings first gathers every unclosed record from the base class into a scratch list. It
 * then copies across only those whose text column does not name System.in, System.out or
 * System.err.
 */
package com.alvero.problems.files;

import com.alvero.core.Environment;
import com.alvero.inspection.InspectionSet;
import com.alvero.annotations.NotNull;
import com.alvero.problems.FindingColumns;
import com.alvero.problems.ProblemInspection;
import com.alvero.snapshot.SnapshotProvider;
import com.alvero.snapshot.TextColumn;

import java.util.ArrayList;

public final class FilesNotClosed extends ProblemInspection {

    @SuppressWarnings("WeakerAccess")
    public FilesNotClosed(@NotNull Environment u, @NotNull SnapshotProvider nt, @NotNull InspectionSet set) {
        super(u, "Not closed files", "files-not-closed", nt, set);
    }

    @Override
    @NotNull
    protected String getDescription() {
        return "Find instances of System.IO.FileStream which have not been closed so far." +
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
        // Findings go into a separate list first so that they can be filtered before anything
        // reaches the caller's list.
        ArrayList<ProblemInspection.Finding> list = new ArrayList<>();
        collectNotClosed("File", list);
        for (ProblemInspection.Finding finding: list) {
            TextColumn text = finding.getRecord().table.getTextColumn();
            // If the table has no text column, the finding is kept unconditionally.
            if (text != null) {
                // A missing text value reads as the empty default, which matches none of the
                // standard stream names, so such a finding is kept.
                String systemStream = text.getText(finding.getRecord().record, "");
                if (systemStream.equals("<System.in>") || systemStream.equals("<System.out>") || systemStream.equals("<System.err>"))
                    continue;
            }

            occurrences.add(finding);
        }
    }
}
