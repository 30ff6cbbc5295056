/*
 * Holds agent start options as an ordered list of trimmed, unique strings, built from
 * comma-separated text and joined back into that form. Flag options are plain words. Valued
 * options are "key=value" and are looked up by their "key=" prefix. setOption adds a valued option
 * only when that key is absent, so the first value set wins. The integer getters parse the text
 * after the prefix with a default, and a static helper strips agent-loading flags from
 * command-line text.
 */
package com.alvero.startup;

import com.alvero.contract.Assertions;
import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.util.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public final class AgentOptions {
    public static final String THREADS_OFF = "threads=off";
    public static final String EXCEPTIONS_DISABLE = "exceptions=disable";
    public static final String PROBE_DISABLE_ALL = "probe_disable=*";
    public static final String PORT_PREFIX = "port=";
    public static final String LISTEN_PREFIX = "listen=";
    public static final String LISTEN_ALL = "listen=all";
    public static final String LISTEN_LOCALHOST = "listen=localhost";
    public static final String DELAY_PREFIX = "delay=";
    public static final String DELAY_10S = "delay=10000";
    public static final String SAMPLING = "sampling";
    public static final String TRACING = "tracing";
    public static final String DISABLE_TRACING = "disable_tracing";
    public static final String DISABLE_ALLOC = "disable_alloc";
    public static final String RECURSIVE = "recursive";
    public static final String ALLOC_EACH_PREFIX = "alloc_each=";
    public static final String ALLOC_SIZE_LIMIT_PREFIX = "alloc_size_limit=";
    /**
     * Insertion order is kept and reproduced by joinOptions, and addOption stores each trimmed
     * string once.
     */
    @NotNull private final ArrayList<String> options;

    public AgentOptions() {
        this.options = new ArrayList<>();
    }

    public AgentOptions(@NotNull String options) {
        this.options = new ArrayList<>();
        addOptions(options);
    }

    public void addOption(@NotNull String option) {
        String trimmed = option.trim();
        // The check uses the trimmed form, so " sampling" and "sampling" count as one option.
        if (!this.options.contains(trimmed)) {
            this.options.add(trimmed);
        }
    }

    public void setOption(@NotNull String option) {
        int i = option.indexOf('=');
        if (i == -1) {
            Assertions.fail();
        }
        // The key includes the '=', so "delay=5000" looks up "delay=". An existing "delay=10000"
        // makes the call a no-op rather than a replacement.
        if (findOption(option.substring(0, i + 1)) != null) {
            return;
        }
        addOption(option);
    }

    public void removeOption(String optionToRemove) {
        // ArrayList.remove drops only the first equal element, so the loop runs until no copy is
        // left.
        while (this.options.contains(optionToRemove)) {
            this.options.remove(optionToRemove);
        }
    }

    public void removeOptionsWithPrefix(String prefix) {
        // Matches are collected first and removed afterwards, because removing from the list
        // inside the for-each loop would throw ConcurrentModificationException.
        ArrayList<String> toBeDeleted = new ArrayList<>();
        for (String s : this.options) {
            if (s.startsWith(prefix)) {
                toBeDeleted.add(s);
            }
        }
        Iterator<String> it = toBeDeleted.iterator();
        while (it.hasNext()) {
            this.options.remove(it.next());
        }
    }

    public void replaceOptions(String optionsStr) {
        this.options.clear();
        addOptions(optionsStr);
    }

    public void addOptions(String optionsStr) {
        // Only ',' separates options, and StringTokenizer skips empty tokens, so "a,,b" yields two
        // options.
        StringTokenizer st = new StringTokenizer(optionsStr, ",");
        while (st.hasMoreTokens()) {
            addOption(st.nextToken());
        }
    }

    public @NotNull String joinOptions() {
        return String.join(",", this.options);
    }

    public @NotNull String getOptionsOrPlaceholder() {
        String str = joinOptions();
        // An empty list becomes "_", so the result is never an empty string.
        if (str.isEmpty()) {
            str = "_";
        }
        return str;
    }

    public boolean hasOption(@NotNull String option) {
        if (this.options.contains(option)) {
            return true;
        }
        // A key ending in '=' also matches any valued option with that prefix, so
        // hasOption("port=") is true for "port=10001". Any other string needs an exact match.
        if (!option.endsWith("=")) {
            return false;
        }
        for (String s : this.options) {
            if (s.startsWith(option)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRecursive() {
        return hasOption(RECURSIVE);
    }

    public int getAllocEach() {
        // Returns -1 when no alloc_each= option is present. getAllocSizeLimit falls back to 0 in
        // the same way.
        return getIntOption(ALLOC_EACH_PREFIX, -1);
    }

    public int getAllocSizeLimit() {
        return getIntOption(ALLOC_SIZE_LIMIT_PREFIX, 0);
    }

    @Nullable
    private String findOption(@NotNull String startWith) {
        String valueOption = null;
        if (!startWith.endsWith("=")) {
            Assertions.fail();
        }
        // The loop does not stop at the first hit, so when several options share a key, the last
        // one in list order is returned.
        for (String s : this.options) {
            if (s.startsWith(startWith)) {
                valueOption = s;
            }
        }
        return valueOption;
    }

    private int getIntOption(@NotNull String name, int defaultValue) {
        int intMillis = defaultValue;
        String str = findOption(name);
        if (str != null) {
            // The value is the text after the prefix, so for "alloc_each=10" the string "10" is
            // parsed.
            intMillis = TextUtils.parseInt(str.substring(name.length()), defaultValue);
        }
        return intMillis;
    }

    @NotNull
    public static String removeAgentPaths(@NotNull String text) {
        // Text without the marker string is returned as is, with no tokenizing.
        if (!text.contains("yjpagent")) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        // Delimiters come back as tokens, so all whitespace is copied through and only the dropped
        // tokens disappear.
        StringTokenizer st = new StringTokenizer(text, "\n\t\r ", true);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // A token is dropped only if it has -agentpath: or -agentlib:, contains the marker,
            // and has no quote character. Tokens with quotes are kept.
            if (!token.contains("-agentpath:") && !token.contains("-agentlib:") || !token.contains("yjpagent") || token.contains("'") || token.contains("\"")) {
                sb.append(token);
            }
        }
        return sb.toString();
    }

    public boolean hasProbeOverrides() {
        // && binds tighter than ||, so probe_disable= counts only when probe_disable=* is absent.
        // Any probe_on=, probe_off= or probe_auto= option makes the result true regardless.
        return hasOption("probe_on=") || hasOption("probe_off=") || hasOption("probe_auto=") || hasOption("probe_disable=") && !hasOption(PROBE_DISABLE_ALL);
    }
}
