package com.alvero.filters;

import com.alvero.annotations.NotNull;
import com.alvero.model.heap.sets.PredefinedSet;

import java.util.Locale;

/**
 * The text the list of predefined sets is narrowed by, kept from one choice to the next.
 */
public final class SetFilter {
    @NotNull
    private String text = "";

    @NotNull
    public String getText() {
        return text;
    }

    public void setText(@NotNull String text) {
        this.text = text;
    }

    public boolean accept(@NotNull PredefinedSet set) {
        return set.getName().toLowerCase(Locale.ROOT).contains(text.trim().toLowerCase(Locale.ROOT));
    }
}
