/*
 * Holds a test suite class name for duration reporting. Its final field suiteClass is mapped by
 * Gson to the JSON key "class", not to its field name.
 */
package com.alvero.youmonitor.report.maven;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.youmonitor.report.DataRecord;

public final class SuiteDurationData extends DataRecord {

    @SerializedName("class")
    @NotNull
    public final String suiteClass;

    public SuiteDurationData(@NotNull final String suiteClass) {
        this.suiteClass = suiteClass;
    }
}
