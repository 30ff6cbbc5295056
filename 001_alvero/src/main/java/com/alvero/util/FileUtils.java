package com.alvero.util;

import com.alvero.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

public final class FileUtils {
  private FileUtils() {
  }

  public static @NotNull File toFile(@NotNull String path) {
    return new File(path);
  }

  public static @NotNull String getPath(@NotNull File file) {
    return file.getAbsolutePath();
  }

  public static @NotNull String getDisplayPath(@NotNull File file) {
    return file.getAbsolutePath();
  }

  public static boolean isSameFile(@NotNull File file1, @NotNull File file2) {
    return file1.getAbsoluteFile().toPath().normalize().equals(file2.getAbsoluteFile().toPath().normalize());
  }

  public static boolean isReadableFile(@NotNull File file) {
    return file.isFile() && file.canRead();
  }

  public static boolean isRegularFile(@NotNull File file) {
    return file.isFile();
  }

  public static boolean isDirectory(@NotNull File file) {
    return file.isDirectory();
  }

  public static boolean isArchive(@NotNull File file) {
    String name = file.getName().toLowerCase(Locale.ROOT);
    return name.endsWith(".zip") || name.endsWith(".gz");
  }

  /** A file that does not exist yet counts as writable when its folder is. */
  public static boolean canWrite(@NotNull File file) {
    if (file.exists()) return file.canWrite();
    File parent = file.getAbsoluteFile().getParentFile();
    return parent != null && parent.canWrite();
  }

  /** The extension with its dot, e.g. ".sh"; "" when the name has none. */
  public static @NotNull String getExtension(@NotNull String name) {
    int dot = name.lastIndexOf('.');
    return dot <= 0 ? "" : name.substring(dot);
  }

  public static @NotNull String getNameWithoutExtension(@NotNull String name) {
    return name.substring(0, name.length() - getExtension(name).length());
  }

  /** Replaces the characters that a file name may not hold with '_'. */
  public static @NotNull String sanitizeFileName(@NotNull String name) {
    return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
  }

  /** Creates the folder and its parents; a failure shows when the folder is used. */
  public static void createDirectories(@NotNull File dir) {
    dir.mkdirs();
  }

  public static @NotNull String readText(@NotNull File file) throws IOException {
    return Files.readString(file.toPath());
  }

  public static @NotNull String @NotNull [] readLines(@NotNull File file) throws IOException {
    return Files.readAllLines(file.toPath()).toArray(new String[0]);
  }

  public static void writeText(@NotNull File file, @NotNull String text) throws IOException {
    Files.writeString(file.toPath(), text);
  }
}
