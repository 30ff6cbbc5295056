package com.alvero.ui.dialogs;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.settings.History;
import com.alvero.settings.Settings;
import com.alvero.snapshot.allocation.sources.ObjectSetSource;

import java.util.List;

/**
 * What reference paths are looked for: from the objects of rootSource to those of objectSource.
 * The classes entered are remembered under a field name, one per kind of path search.
 */
public final class PathSettings {
    @Nullable
    public ObjectSetSource rootSource;
    @Nullable
    public ObjectSetSource objectSource;
    boolean fromGcRoots = true;
    @NotNull
    String fromClass = "";
    @NotNull
    String toClass = "";
    @NotNull
    private final Settings settings;
    @NotNull
    private final History history;

    public PathSettings(@NotNull Settings settings, @NotNull History history) {
        this.settings = settings;
        this.history = history;
    }

    /**
     * Takes the entries last remembered under the field name.
     */
    public void setFieldName(@NotNull String fieldName) {
        fromGcRoots = !"false".equals(settings.get("paths." + fieldName + ".from-roots"));
        fromClass = last(history.get(fieldName + ".from").getValues());
        toClass = last(history.get(fieldName + ".to").getValues());
    }

    /**
     * Remembers the entries under the field name.
     */
    public void applyFieldName(@NotNull String fieldName) {
        settings.put("paths." + fieldName + ".from-roots", String.valueOf(fromGcRoots));
        history.get(fieldName + ".from").add(fromClass);
        history.get(fieldName + ".to").add(toClass);
    }

    @NotNull
    private static String last(@NotNull List<String> values) {
        return values.isEmpty() ? "" : values.get(0);
    }
}
