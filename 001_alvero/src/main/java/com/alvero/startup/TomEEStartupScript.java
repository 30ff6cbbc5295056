/*
 * Patches startup.bat or startup.sh by inserting a JAVA_OPTS export just before the line that
 * launches the server, using ScriptPatcher's line rewriting. The file filter shows directories
 * plus the one startup script name for the current platform.
 */
package com.alvero.startup;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.Platform;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class TomEEStartupScript extends ScriptPatcher {
    public TomEEStartupScript() {
        super("TomEE startup script",
                ("Usually in <CATALINA_HOME>/bin").replace('/', File.separatorChar));
    }

    @Override
    @NotNull
    public ServerType getServerType() {
        return ServerType.TOMEE;
    }

    @Override
    @NotNull
    public String getAppName() {
        return "TomEE";
    }

    @Override
    @NotNull
    public FileFilter getFileFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(@NotNull File f) {
                if (f.isDirectory()) {
                    return true;
                }
                // Lower-casing makes the name match case-insensitive.
                String fileName = f.getName().toLowerCase();
                if (Platform.isWindows) {
                    return fileName.equals("startup.bat");
                }
                return fileName.equals("startup.sh");
            }

            @Override
            @NotNull
            public String getDescription() {
                return Platform.isWindows ? "TomEE startup script (startup.bat)" : "TomEE startup script (startup.sh)";
            }
        };
    }

    @Override
    @Nullable
    String rewriteLine(@NotNull String line) {
        if (Platform.isWindows) {
            if (line.startsWith("call \"%EXECUTABLE%\" start %CMD_LINE_ARGS%")) {
                // The export text ends with a newline, so the original launch line follows
                // unchanged on its own line.
                return exportVariable("JAVA_OPTS") + line;
            }
            return null;
        }
        if (line.startsWith("exec \"$PRGDIR\"/\"$EXECUTABLE\" start")) {
            return exportVariable("JAVA_OPTS") + line;
        }
        return null;
    }

    @Override
    public boolean patchFile(@NotNull File file) {
        // Delegates straight to ScriptPatcher.
        return super.patchFile(file);
    }
}
