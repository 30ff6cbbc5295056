/*
 * Holds a test suite class name. Its final field suiteClass is read from and written to the JSON
 * key "class" by Gson, not under its field name.
 */
package com.alvero.youmonitor.report.maven;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.report.DataRecord;

public final class SuiteClassData extends DataRecord {

    @SerializedName("class")
    @NotNull
    public final String suiteClass;

    public SuiteClassData(@NotNull final String suiteClass) {
        this.suiteClass = suiteClass;
    }
}
