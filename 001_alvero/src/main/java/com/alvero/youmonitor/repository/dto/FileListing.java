/*
 * Server reply with a list of files, each carrying a name, a size and a modification time.
 */
package com.alvero.youmonitor.repository.dto;

import com.google.gson.annotations.SerializedName;
import com.alvero.contract.Nullable2;
import com.alvero.annotations.NotNull;

import java.util.ArrayList;

public class FileListing implements ApiMessage {

  public @SerializedName("files") final @Nullable2 ArrayList<FileEntry> files;

  public FileListing(@NotNull ArrayList<FileEntry> files) {
    this.files = files;
  }

  public static class FileEntry {
    public @SerializedName("name") final @Nullable2 String name;
    public @SerializedName("size") final long size;
    public @SerializedName("modified") final long modified;

    public FileEntry(@NotNull String name, long size, long modified) {
      this.name = name;
      this.size = size;
      this.modified = modified;
    }

    /**
     * modified is held in seconds; multiplying by 1000 gives milliseconds, so 90 becomes 90000.
     */
    public long getModifiedMillis() {
      return modified * 1000;
    }
  }

}
