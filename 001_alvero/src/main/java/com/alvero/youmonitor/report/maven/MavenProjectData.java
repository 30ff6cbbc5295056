/*
 * Holds a single Maven project name in a final field, which Gson reads from and writes to the JSON
 * key "project".
 */
package com.alvero.youmonitor.report.maven;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.report.DataRecord;

public final class MavenProjectData extends DataRecord {
    @SerializedName("project")
    @NotNull
    public final String project;

    public MavenProjectData(@NotNull final String project) {
        this.project = project;
    }
}
