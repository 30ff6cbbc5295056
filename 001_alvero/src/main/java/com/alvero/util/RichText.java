package com.alvero.util;

import com.alvero.annotations.NotNull;

/**
 * A label written with its mnemonic marked as "{X}", as in "WebLogic startup script{W}".
 */
public final class RichText {
    @NotNull
    private final String text;
    private final char mnemonic;

    private RichText(@NotNull String text, char mnemonic) {
        this.text = text;
        this.mnemonic = mnemonic;
    }

    /**
     * Without a "{X}" mark the mnemonic is 0.
     */
    @NotNull
    public static RichText parse(@NotNull String source) {
        int open = source.indexOf('{');
        char mnemonic = open >= 0 && open + 2 < source.length() && source.charAt(open + 2) == '}' ? source.charAt(open + 1) : 0;
        return new RichText(source.replaceAll("\\{.}", ""), mnemonic);
    }

    @NotNull
    public String getText() {
        return text;
    }

    public char getMnemonic() {
        return mnemonic;
    }
}
