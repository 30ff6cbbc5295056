package com.alvero.app;

import com.alvero.actions.SnapshotLoader;
import com.alvero.ae.ah.c.IconLoader;
import com.alvero.core.Environment;
import com.alvero.help.IconRegistry;
import com.alvero.settings.Settings;
import com.alvero.util.UiSettings;

import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Starts the program: the main window with its menus, and the snapshot files given as arguments
 * opened.
 */
public final class Main {
    public static void main(String[] args) {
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
