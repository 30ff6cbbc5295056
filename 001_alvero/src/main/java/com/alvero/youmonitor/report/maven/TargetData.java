/*
 * Holds a single target string in a final field, which Gson reads from and writes to the JSON key
 * "target".
 */
package com.alvero.youmonitor.report.maven;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.report.DataRecord;

public final class TargetData extends DataRecord {

    @SerializedName("target")
    @NotNull
    public final String target;

    public TargetData(@NotNull final String target) {
        this.target = target;
    }
}
