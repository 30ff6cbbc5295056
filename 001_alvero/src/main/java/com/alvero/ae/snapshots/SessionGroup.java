/*
 * Holds a fixed name and key for a tree node that groups snapshot entries beneath it.
 */
package com.alvero.ae.snapshots;

import com.alvero.annotations.NotNull;

final class SessionGroup implements SnapshotItem {
    @NotNull final String groupName;
    @NotNull final String groupKey;

    public SessionGroup(@NotNull String groupName, @NotNull String groupKey) {
        this.groupName = groupName;
        this.groupKey = groupKey;
    }
}
