/*
 * Patches a domain start script so that JAVA_OPTIONS carries the agent argument. After each line
 * that assigns JAVA_OPTIONS, a second assignment is added that puts the agent options before the
 * existing value. If the script never assigns the variable, the preamble exports it after the
 * header instead. The file filter accepts names starting with "start" and ending in .cmd on
 * Windows or .sh elsewhere.
 */
package com.alvero.startup;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.Platform;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class WebLogicStartupScript extends ScriptPatcher {
    public WebLogicStartupScript() {
        super("WebLogic startup script{W}", "Usually " + (Platform.isWindows ? "<ORACLE_HOME>\\user_projects\\domains\\<domain>\\startWebLogic.cmd" : "<ORACLE_HOME>/user_projects/domains/<domain>/startWebLogic.sh"));
    }

    @Override
    @NotNull
    public ServerType getServerType() {
        return ServerType.WEBLOGIC;
    }

    @Override
    @NotNull
    public String getAppName() {
        return "WebLogic";
    }

    @Override
    @NotNull
    String getPreamble(@NotNull String[] lines) {
        boolean windows = Platform.isWindows;
        // Scans the whole file first. If any line assigns JAVA_OPTIONS the preamble stays empty,
        // since rewriteLine handles those lines.
        for (String line : lines) {
            if (windows) {
                if (line.startsWith("set JAVA_OPTIONS=")) {
                    return "";
                }
            } else if (line.startsWith("JAVA_OPTIONS=")) {
                return "";
            }
        }
        return exportVariable("JAVA_OPTIONS");
    }

    @Override
    @Nullable
    String rewriteLine(@NotNull String line) {
        if (Platform.isWindows) {
            if (line.startsWith("set JAVA_OPTIONS=")) {
                // The original assignment is kept and the new one follows it, yielding set
                // JAVA_OPTIONS=<agent options> %JAVA_OPTIONS%. Every matching line is patched this
                // way.
                return line + StartupScript.NEWLINE + "set JAVA_OPTIONS=" + getJvmOptions() + " %JAVA_OPTIONS%";
            }
            return null;
        } else if (line.startsWith("JAVA_OPTIONS=")) {
            // The quotes keep the agent options and the old $JAVA_OPTIONS together as one value.
            return line + StartupScript.NEWLINE + "JAVA_OPTIONS=\"" + getJvmOptions() + " $JAVA_OPTIONS\"";
        } else {
            return null;
        }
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
                String fileName = f.getName().toLowerCase();
                // Any start*.cmd or start*.sh passes, not only the default script name.
                return fileName.startsWith("start") && fileName.endsWith(Platform.isWindows ? ".cmd" : ".sh");
            }

            @Override
            @NotNull
            public String getDescription() {
                return "WebLogic startup script " + (Platform.isWindows ? "(e.g. startWebLogic.cmd)" : "(e.g. startWebLogic.sh)");
            }
        };
    }

    @Override
    public boolean patchFile(@NotNull File file) {
        // Delegates to ScriptPatcher, which calls getPreamble once and rewriteLine for each line.
        return super.patchFile(file);
    }
}
