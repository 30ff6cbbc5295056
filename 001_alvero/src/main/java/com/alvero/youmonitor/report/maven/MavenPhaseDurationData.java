/*
 * Holds a single Maven phase for duration reporting in a final field, which Gson maps to the JSON
 * key "phase".
 */
package com.alvero.youmonitor.report.maven;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.report.DataRecord;

public final class MavenPhaseDurationData extends DataRecord {

    @SerializedName("phase")
    @NotNull
    public final String phase;

    public MavenPhaseDurationData(@NotNull final String phase) {
        this.phase = phase;
    }
}
