/*
 * Shows a save dialog with one extension filter per offered type and no all-files filter. It
 * proposes a file named after the target in the most recent folder. On approval it takes the type
 * from the active filter, adds that extension if the name has no dot, and records the folder and
 * type for next time before returning the file.
 */
package com.alvero.ui.files;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.help.export.ColumnFactory;
import com.alvero.settings.SettingKey;
import com.alvero.settings.Settings;
import com.alvero.util.ResultHolder;

import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Asks for the file to save to, of one of the offered types.
 */
public final class FileChooser {
    private static final String TYPE_KEY = "file-chooser.type";

    private FileChooser() {
    }

    /**
     * The file named after target in the last folder saved to is proposed; the chosen type goes to
     * chosenType, and the extension is added when the name has none.
     *
     * @return null when the user cancels
     */
    @Nullable
    public static File choose(@NotNull ColumnFactory target, @NotNull FileType[] types, @NotNull ResultHolder<FileType> chosenType,
                              @Nullable JComponent parent, @NotNull Settings settings, @NotNull SettingKey recentDirectories) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Save " + target.title);
        chooser.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter[] filters = new FileNameExtensionFilter[types.length];
        for (int i = 0; i < types.length; i++) {
            filters[i] = new FileNameExtensionFilter(types[i].description + " (*." + types[i].extension + ")", types[i].extension);
            chooser.addChoosableFileFilter(filters[i]);
            // The stored type is matched against each type's enum name.
            if (types[i].name().equals(settings.get(TYPE_KEY))) chooser.setFileFilter(filters[i]);
        }
        List<String> directories = recentDirectories.getValues();
        // The most recent folder is the first entry. Without any history the folder is null, and
        // the proposal becomes a bare file name.
        File directory = directories.isEmpty() ? null : new File(directories.get(0));
        // indexOf falls back to 0, so a filter that is not one of these gives the first type.
        FileType proposed = types[indexOf(filters, chooser.getFileFilter())];
        chooser.setSelectedFile(new File(directory, target.getFileName() + "." + proposed.extension));
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return null;

        FileType type = types[indexOf(filters, chooser.getFileFilter())];
        File file = chooser.getSelectedFile();
        // Only a name with no dot gets the extension: "report" becomes "report.txt" for a type
        // with extension txt, while "report.v2" is kept as it is.
        if (!file.getName().contains(".")) file = new File(file.getParentFile(), file.getName() + "." + type.extension);
        // The absolute path gives a relative name a folder. A file at a root has no parent, and
        // then no folder is recorded.
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) recentDirectories.add(folder.getPath());
        settings.put(TYPE_KEY, type.name());
        chosenType.set(type);
        return file;
    }

    private static int indexOf(@NotNull FileNameExtensionFilter[] filters, @Nullable FileFilter filter) {
        for (int i = 0; i < filters.length; i++) {
            // Filters are matched by identity, because they are the very objects added to the
            // chooser.
            if (filters[i] == filter) return i;
        }
        return 0;
    }
}
