package com.alvero.util;

import com.alvero.annotations.NotNull;

/**
 * A label written with its mnemonic marked as "{X}", as in "WebLogic startup script{W}".
 */
public final class RichText {
    @NotNull
    private final String text;

    private RichText(@NotNull String text) {
        this.text = text;
    }

    @NotNull
    public static RichText parse(@NotNull String source) {
        return new RichText(source.replaceAll("\\{.}", ""));
    }

    @NotNull
    public String getText() {
        return text;
    }
}
