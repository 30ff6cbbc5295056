/*
 * Supplies the snapshot that the inspections and finding columns read, fetched again on each call.
 */
package com.alvero.snapshot;

import com.alvero.annotations.NotNull;

public interface SnapshotProvider {
    @NotNull
    Snapshot getSnapshot();
}
