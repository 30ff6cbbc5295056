/*
 * Builds a profiling start script from either a startup script or one of the Windows executables
 * tomcat5.exe through tomcat10.exe. For an executable it writes a single command that passes the
 * agent argument through --JvmOptions. For a script, ScriptPatcher inserts TOMCAT_OPTS or
 * JAVA_OPTS exports ahead of the known launch lines. The file filter accepts the same names for
 * each platform.
 */
package com.alvero.startup;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.util.FileUtils;
import com.alvero.util.SnapshotException;
import com.alvero.Platform;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

public final class TomcatStartupScript extends ScriptPatcher {
    public TomcatStartupScript() {
        // The .exe alternative appears in the title only on Windows, the only platform where the
        // filter offers executables.
        super("Tomcat startup script" + (Platform.isWindows ? " or tomcat<5-10>.exe{T}" : ""),
                ("Usually in <TOMCAT_HOME>/bin").replace('/', File.separatorChar));
    }

    @Override
    @NotNull
    public ServerType getServerType() {
        return ServerType.TOMCAT;
    }

    @Override
    @NotNull
    public String getAppName() {
        return "Tomcat";
    }

    @Override
    @SneakyThrows(IOException.class)
    public boolean patchFile(@NotNull File file) {
        String fileName = file.getName();
        String exeName;
        String lowerCaseName = fileName.toLowerCase();
        // Matching uses the lower-cased name, so "Tomcat9.EXE" is treated as tomcat9.exe.
        if (lowerCaseName.endsWith(".exe")) {
            switch (lowerCaseName) {
                case "tomcat5.exe": {
                    // Each name maps to a fixed //TS// argument ending in the same number.
                    exeName = "//TS//Tomcat5";
                    break;
                }
                case "tomcat6.exe": {
                    exeName = "//TS//Tomcat6";
                    break;
                }
                case "tomcat7.exe": {
                    exeName = "//TS//Tomcat7";
                    break;
                }
                case "tomcat8.exe": {
                    exeName = "//TS//Tomcat8";
                    break;
                }
                case "tomcat9.exe": {
                    exeName = "//TS//Tomcat9";
                    break;
                }
                case "tomcat10.exe": {
                    exeName = "//TS//Tomcat10";
                    break;
                }
                default: {
                    // Any other .exe stops the patch with an exception instead of falling back to
                    // line rewriting.
                    throw new SnapshotException("Unknown executable name: " + fileName + "; expected names: tomcat5.exe, tomcat6.exe, tomcat7.exe, tomcat8.exe, tomcat9.exe, tomcat10.exe");
                }
            }
            File destinationFile = getOutputFile(file);
            // For tomcat9.exe the file holds the header, then tomcat9.exe //TS//Tomcat9
            // --JvmOptions="<agent options>", keeping the original casing of the name.
            String fileContent = getHeader() + fileName + " " + exeName + " --JvmOptions=\"" + getJvmOptions() + "\"" + StartupScript.NEWLINE;
            FileUtils.writeText(destinationFile, fileContent);
            // Always reports success, since no launch line has to be found.
            return true;
        }
        // Files not ending in .exe, in any letter case, go through line rewriting.
        return super.patchFile(file);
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
                if (Platform.isWindows) {
                    // Accepts startup.bat and exactly the six executable names that patchFile
                    // maps.
                    return fileName.equals("startup.bat") || fileName.equals("tomcat5.exe") || fileName.equals("tomcat6.exe") || fileName.equals("tomcat7.exe") || fileName.equals("tomcat8.exe") || fileName.equals("tomcat9.exe") || fileName.equals("tomcat10.exe");
                }
                return fileName.equals("startup.sh");
            }

            @Override
            @NotNull
            public String getDescription() {
                return Platform.isWindows ? "Tomcat startup script (startup.bat or tomcat*.exe)" : "Tomcat startup script (startup.sh)";
            }
        };
    }

    @Override
    @Nullable
    String rewriteLine(@NotNull String line) {
        if (Platform.isWindows) {
            // Two forms of the call line are recognized, one through %TOMCAT_HOME% and one through
            // %_TC_BIN_DIR%, and both get TOMCAT_OPTS.
            if (line.startsWith("call \"%TOMCAT_HOME%\\bin\\tomcat\"") || line.startsWith("call \"%_TC_BIN_DIR%\\tomcat\"")) {
                return exportVariable("TOMCAT_OPTS") + line;
            }
            if (line.startsWith("call \"%EXECUTABLE%\" start %CMD_LINE_ARGS%")) {
                return exportVariable("JAVA_OPTS") + line;
            }
            return null;
        }
        // startsWith means a launch line with leading whitespace is not matched and stays
        // unchanged.
        if (line.startsWith("$BASEDIR/tomcat.sh start")) {
            return exportVariable("TOMCAT_OPTS") + line;
        } else if (line.startsWith("exec \"$PRGDIR\"/\"$EXECUTABLE\" start")) {
            return exportVariable("JAVA_OPTS") + line;
        } else {
            return null;
        }
    }
}
