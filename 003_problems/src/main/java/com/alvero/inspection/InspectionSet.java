/*
 * Collects the problem inspections for one snapshot in a list. createAll constructs each
 * inspection with this set and discards the returned objects, so the set fills only through add,
 * which the ProblemInspection constructor calls. The list order follows the order of the
 * constructor calls.
 */
package com.alvero.inspection;

import com.alvero.annotations.NotNull;
import com.alvero.core.Environment;
import com.alvero.problems.ProblemInspection;
import com.alvero.problems.files.FilesClosedInFinalizer;
import com.alvero.problems.files.FilesFailedToOpen;
import com.alvero.problems.files.FilesNotClosed;
import com.alvero.problems.files.FilesNotUsed;
import com.alvero.problems.sql.ConnectionsClosedInFinalizer;
import com.alvero.problems.sql.QueryParametrization;
import com.alvero.snapshot.SnapshotProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The inspections of one snapshot.
 */
public final class InspectionSet {
    @NotNull private final ArrayList<ProblemInspection> inspections = new ArrayList<>();

    @NotNull
    public static InspectionSet createAll(@NotNull Environment environment, @NotNull SnapshotProvider snapshot) {
        // The constructed objects are not kept here; only what reaches add lands in the set.
        InspectionSet set = new InspectionSet();
        new FilesClosedInFinalizer(environment, snapshot, set);
        new FilesFailedToOpen(environment, snapshot, set);
        new FilesNotClosed(environment, snapshot, set);
        new FilesNotUsed(environment, snapshot, set);
        new ConnectionsClosedInFinalizer(environment, snapshot, set);
        new QueryParametrization(environment, snapshot, set);
        return set;
    }

    public void add(@NotNull ProblemInspection inspection) {
        // There is no duplicate check, so an inspection added twice appears twice.
        inspections.add(inspection);
    }

    @NotNull
    public List<ProblemInspection> getInspections() {
        // Returns the live list, not a copy, so callers see later additions and can change it.
        return inspections;
    }
}
