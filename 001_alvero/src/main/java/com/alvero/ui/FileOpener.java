/*
 * Opens files with the system's programs through java.awt.Desktop. openInEditor tries the EDIT
 * action and falls back to openFile, which uses the OPEN action. Both report failure as a
 * SnapshotException that names the file and carries the IOException's message. Both are static,
 * and the private constructor keeps the class from being created.
 */
package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.util.SnapshotException;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * Opens saved files with the system's programs, through java.awt.Desktop.
 */
public final class FileOpener {
    @NotNull
    public static final String OPEN = "Open{O}";

    private FileOpener() {
    }

    /**
     * Opens a text file in the system's editor, or where there is none, with the program for its
     * type.
     */
    public static void openInEditor(@NotNull File file) {
        // Desktop.getDesktop throws where no desktop is supported, so isDesktopSupported is
        // checked first and null stands for no desktop.
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && desktop.isSupported(Desktop.Action.EDIT)) {
            try {
                desktop.edit(file);
            } catch (IOException e) {
                throw new SnapshotException("Cannot open " + file.getPath() + " in an editor: " + e.getMessage(), e);
            }
        } else {
            // When EDIT is unsupported the file goes to the program for its type, so openFile's
            // exceptions can reach the caller here too.
            openFile(file);
        }
    }

    public static void openFile(@NotNull File file) {
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop == null || !desktop.isSupported(Desktop.Action.OPEN)) {
            // The absolute path goes on its own line of the message, so the user sees exactly
            // which file was meant.
            throw new SnapshotException("This system offers Java no program to open\n" + file.getAbsolutePath());
        }
        try {
            desktop.open(file);
        } catch (IOException e) {
            throw new SnapshotException("Cannot open " + file.getPath() + ": " + e.getMessage(), e);
        }
    }
}
