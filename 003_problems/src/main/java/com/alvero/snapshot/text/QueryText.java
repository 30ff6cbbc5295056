package com.alvero.snapshot.text;

import com.alvero.annotations.NotNull;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QueryText {
    private static final Pattern LINE_COMMENT = Pattern.compile("('(?:[^']|'')*')|--[^\\r\\n]*");

    private QueryText() {
    }

    /**
     * The text of an SQL statement on one line, with case and runs of white space folded, so that
     * texts that differ in those only read the same. Line comments are dropped.
     */
    @NotNull
    public static String normalize(@NotNull String query) {
        String text = LINE_COMMENT.matcher(query).replaceAll(m -> m.group(1) != null ? Matcher.quoteReplacement(m.group(1)) : "");
        return text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
