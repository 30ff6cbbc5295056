/*
 * Rewrites a startup script line by line into a new file next to it. Leading '#' lines are copied
 * first. Then the generated header and the subclass preamble are inserted once, and each later
 * line goes to rewriteLine, whose non-null result replaces that line. The return value tells
 * whether any line was rewritten, but the output file is written either way.
 */
package com.alvero.startup;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.util.FileUtils;
import com.alvero.util.logging.Log;
import com.alvero.Platform;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;

abstract class ScriptPatcher extends StartupScript {
        ScriptPatcher(@Nullable String title, @Nullable String location) {
        super(title, location);
    }

    /**
     * Returns the replacement text for a line, or null to keep the line unchanged.
     */
    @Nullable
    abstract String rewriteLine(@NotNull String line);

    /**
     * By default nothing follows the header. All lines are passed so a subclass can decide based
     * on content anywhere in the file.
     */
    @NotNull
    String getPreamble(@NotNull String[] lines) {
        return "";
    }

    @Override
    @SneakyThrows(IOException.class)
    public boolean patchFile(@NotNull File file) {
        boolean success = false;
        StringBuilder newDataBuffer = new StringBuilder();
        boolean startScriptDataAdded = false;
        // The whole file is read up front because getPreamble may inspect every line before the
        // first rewrite.
        String[] lines = FileUtils.readLines(file);
        for (String line : lines) {
            if (!startScriptDataAdded) {
                // leading shell comment lines stay above the generated header
                if (Platform.isWindows || !line.startsWith("#")) {
                    // On Windows no line counts as a comment, so the header goes above the very
                    // first line.
                    startScriptDataAdded = true;
                    newDataBuffer.append(getHeader()).append(getPreamble(lines));
                } else {
                    newDataBuffer.append(line).append(StartupScript.NEWLINE);
                    continue;
                }
            }
            String newLine = rewriteLine(line);
            if (newLine == null) {
                newDataBuffer.append(line);
            } else {
                newDataBuffer.append(newLine);
                success = true;
            }
            newDataBuffer.append(StartupScript.NEWLINE);
        }
        // Reached when the file is empty or holds only '#' lines, in which case the output has no
        // header.
        if (!startScriptDataAdded) {
            Log.warn("header never written while processing " + file.getAbsolutePath());
        }
        FileUtils.writeText(getOutputFile(file), newDataBuffer.toString());
        return success;
    }
}
