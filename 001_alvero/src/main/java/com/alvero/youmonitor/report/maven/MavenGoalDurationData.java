/*
 * Holds a single Maven goal for duration reporting in a final field, which Gson maps to the JSON
 * key "goal".
 */
package com.alvero.youmonitor.report.maven;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.report.DataRecord;

public final class MavenGoalDurationData extends DataRecord {
    @SerializedName("goal")
    @NotNull
    public final String goal;

    public MavenGoalDurationData(@NotNull final String goal) {
        this.goal = goal;
    }
}
