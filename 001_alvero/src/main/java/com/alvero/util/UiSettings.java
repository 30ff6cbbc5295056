/*
 * Prepares the UI settings file on the first call, then passes it to Properties.load. If ui.ini is
 * missing from the settings directory, the code creates the directory and writes a template of JVM
 * options, most of them commented out. On Linux the template starts with two extra rendering
 * switches. Later calls return at once because of the initialized flag.
 */
package com.alvero.util;

import com.alvero.core.Environment;
import com.alvero.annotations.NotNull;

import java.io.File;
import java.io.IOException;

public final class UiSettings
{
    public static final @NotNull File uiIniFile = new File(Environment.settingsDirectory, "ui.ini");
    /**
     * Set only after Properties.load returns, so later calls skip both the file check and the
     * load.
     */
    private static boolean initialized;

    public static void ensureDefaults()
    {
        if (initialized)
            return;

        File file = uiIniFile;
        // An existing file is left untouched, so the user's edits survive; only a missing file
        // gets the template.
        if (!file.exists())
        {
            FileUtils.createDirectories(Environment.settingsDirectory);
            StringBuilder sb = new StringBuilder(1024);
            if (Environment.isLinux)
            {
                sb.append("# Uncomment if the profiler window is empty or corrupt:\n");
                sb.append("#-Dsun.java2d.xrender=false\n");
                sb.append("#-Dsun.java2d.opengl=false\n\n");
            }
            sb.append("# Enable self-diagnostics.\n");
            sb.append("-XX:+HeapDumpOnOutOfMemoryError\n\n");
            sb.append("# By default, the UI heap size is 8 GB.\n");
            sb.append("# Uncomment and edit the following line to change the size:\n");
            sb.append("#-Xmx8G\n\n");
            sb.append("# Uncomment if you get the error \"Cannot open snapshot: dominator computing failed\":\n");
            sb.append("#-Dyk.dom=low_mem\n\n");
            sb.append(
                "# Uncomment and edit to use alternate directory for temporary files created while opening snapshots:\n");
            sb.append("#-Dyk.tmp.dir=put_your_directory_here\n\n");
            sb.append("# HiDPI mode is enabled by default. Uncomment the line below to disable HiDPI scaling.\n");
            sb.append("#-Dsun.java2d.uiScale.enabled=false\n\n");
            sb.append("# UI calculates best scale factor, but it is possible to define a custom one.\n");
            sb.append("# You can specify scale as a floating point value, or as a percents. 125% corresponds to 1.25.\n");
            sb.append("# Note, that only integer scales are supported at the moment: if a floating value is specified,\n");
            sb.append("# it will be truncated to an integer, e.g. 2.75 -> 2.\n");
            sb.append("#-Dsun.java2d.uiScale=1\n\n");
            sb.append("# Enable verbose logging.\n");
            sb.append("#-Dyk.verbose=true\n");
            // A failed write is swallowed, so the load below still runs on whatever the file
            // system holds.
            try
            {
                FileUtils.writeText(file, sb.toString());
            }
            catch (IOException ignored)
            {
            }
        }
        Properties.load(file);
        initialized = true;
    }
}
