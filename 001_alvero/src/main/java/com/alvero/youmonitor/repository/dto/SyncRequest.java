/*
 * Body for every call to the sync endpoint: the repository identifier plus sub-request fields, of
 * which SharingClient sets exactly one per call (info, chunks, files or download), leaving the
 * rest null.
 */
package com.alvero.youmonitor.repository.dto;

import com.google.gson.annotations.SerializedName;
import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;

@SuppressWarnings("WeakerAccess")
public class SyncRequest implements ApiMessage {

  public final @SerializedName("repositoryGuid") @Nullable2 String repositoryGuid;

  /**
   * Gson omits null fields by default, so only the sub-request that was set appears in the JSON.
   */
  public @SerializedName("chunks") @Nullable2 ChunksRequest chunks;
  public @SerializedName("files") @Nullable2 FilesRequest files;
  public @SerializedName("download") @Nullable2 DownloadRequest download;
  public @SerializedName("info") @Nullable2 InfoRequest info;

  public SyncRequest(@NotNull String repositoryGuid) {
    this.repositoryGuid = repositoryGuid;
  }

  public static class ChunksRequest {
    public @SerializedName("ranges") final @Nullable2 long[] ranges;

    public ChunksRequest(@NotNull long[] ranges) {
      this.ranges = ranges;
    }
  }

  public static class FilesRequest {
    public @SerializedName("start") final long start;
    public @SerializedName("end") final long end;

    public FilesRequest(long start, long end) {
      this.start = start;
      this.end = end;
    }
  }

  public static class DownloadRequest {
    public @SerializedName("file") final @Nullable2 String file;

    public DownloadRequest(@NotNull String file) {
      this.file = file;
    }
  }

  /**
   * Carries no fields; its presence alone, serialized as an empty object, selects the info
   * request.
   */
  public static class InfoRequest {
  }
}
