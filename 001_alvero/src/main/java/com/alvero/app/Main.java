package com.alvero.app;

import com.alvero.actions.SnapshotLoader;
import com.alvero.ae.ah.c.IconLoader;
import com.alvero.core.Environment;
import com.alvero.help.IconRegistry;
import com.alvero.help.export.ReportExporter;
import com.alvero.settings.Settings;
import com.alvero.util.UiSettings;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Starts the program: the main window with its menus, and the snapshot files given as arguments
 * opened; with -export SNAPSHOT OUTDIR it writes the snapshot's reports into OUTDIR without a
 * window (the -Dexport.* switches of ExportOptions pick what and in which formats).
 */
public final class Main {
    public static void main(String[] args) {
        if (args.length > 0 && args[0].equals("-export")) {
            if (args.length != 3) {
                System.err.println("Usage: -export <snapshot> <outdir>");
                System.exit(2);
            }
            Settings settings = new Settings(new File(Environment.settingsDirectory, "settings.properties"));
            try {
                new ReportExporter(new AppResources(settings, new IconRegistry(new IconLoader())), args[1], args[2]).export();
            } catch (Exception e) {
                System.err.println("Export failed: " + e.getMessage());
                System.exit(1);
            }
            System.exit(0);
        }
        UiSettings.ensureDefaults();
        SwingUtilities.invokeLater(() -> {
            Settings settings = new Settings(new File(Environment.settingsDirectory, "settings.properties"));
            AppResources resources = new AppResources(settings, new IconRegistry(new IconLoader()));
            resources.getMainWindow().setVisible(true);
            for (String arg : args) {
                SnapshotLoader.open(resources, new File(arg), null);
            }
        });
    }
}
