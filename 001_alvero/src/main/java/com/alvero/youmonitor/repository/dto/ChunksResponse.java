/*
 * Server reply listing chunks, each a start to end range with the summary values the server
 * reports for it.
 */
package com.alvero.youmonitor.repository.dto;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;

import java.util.ArrayList;

public class ChunksResponse implements ApiMessage {

  public @SerializedName("chunks") final ArrayList<Chunk> chunks;

  public static class Chunk {

    /**
     * start and end are fixed by the constructor; the other fields keep defaults until set or
     * filled from JSON.
     */
    public @SerializedName("start") final long start;
    public @SerializedName("end") final long end;
    public @SerializedName("min") long min;
    public @SerializedName("max") long max;
    public @SerializedName("count") long count;
    public @SerializedName("size") long size;
    public @SerializedName("hash") String hash;

    // not serialized
    public transient long readOffset;

    public Chunk(long start, long end) {
      this.start = start;
      this.end = end;
    }

  }

  public ChunksResponse(final @NotNull ArrayList<Chunk> chunks) {
    this.chunks = chunks;
  }

}
