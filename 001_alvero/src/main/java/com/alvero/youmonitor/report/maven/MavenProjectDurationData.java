/*
 * Holds a single Maven project name for duration reporting in a final field, which Gson maps to
 * the JSON key "project".
 */
package com.alvero.youmonitor.report.maven;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.report.DataRecord;

public class MavenProjectDurationData extends DataRecord {
    @SerializedName("project")
    @NotNull
    public final String project;

    public MavenProjectDurationData(@NotNull final String project) {
        this.project = project;
    }
}
