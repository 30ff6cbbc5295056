/*
 * Holds all settings in one Properties map, loaded from the file when the object is built. Each
 * put that changes a value rewrites the whole file and then calls every observer. get reads only
 * the map and never touches the file. Read and write failures are only logged, so the map keeps
 * working in memory if the file cannot be used.
 */
package com.alvero.settings;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.util.logging.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The user's settings, as string values under keys, kept in a properties file that is written
 * after each change. Observers hear of every change.
 */
public final class Settings {
    @NotNull
    private final File file;
    @NotNull
    private final Properties values = new Properties();
    @NotNull
    private final ArrayList<SettingsObserver> observers = new ArrayList<>();

    public Settings(@NotNull File file) {
        this.file = file;
        // A missing file just means no settings yet; a read error is logged and whatever was
        // loaded before it stays.
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                values.load(in);
            } catch (IOException e) {
                Log.error("Cannot read settings from " + file, e);
            }
        }
    }

    /**
     * The directory the settings file is in, where the other state files go too.
     */
    @NotNull
    public File getDirectory() {
        return file.getAbsoluteFile().getParentFile();
    }

    @Nullable
    public String get(@NotNull String key) {
        return values.getProperty(key);
    }

    public void put(@NotNull String key, @Nullable String value) {
        // setProperty and remove both return the previous value, and a null value removes the key.
        Object old = value != null ? values.setProperty(key, value) : values.remove(key);
        // An unchanged value, or removing a key that was not there, neither saves nor notifies.
        if (value != null ? value.equals(old) : old == null) {
            return;
        }
        save();
        // Iterates over a copy so an observer may add or remove observers while being notified.
        for (SettingsObserver observer : new ArrayList<>(observers)) {
            observer.onSettingsChanged();
        }
    }

    public void addObserver(@NotNull SettingsObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(@NotNull SettingsObserver observer) {
        observers.remove(observer);
    }

    private void save() {
        try {
            // Creates the directory first so the first save works where no settings directory
            // exists yet.
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                values.store(out, null);
            }
        } catch (IOException e) {
            Log.error("Cannot write settings to " + file, e);
        }
    }
}
