/*
 * Stand-in for the repository sharing service that SharingClient talks to: a small HTTP server on
 * this machine that serves the repositories found in one folder. Each repository is a subfolder
 * with its .youmonitor/repository.json (RepositoryMetaStore); its other files are what it shares.
 * Run: SharingServer <folder> [port]
 */
package com.alvero.stubs.sharing;

import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.util.json.JsonCodec;
import com.alvero.youmonitor.repository.Endpoints;
import com.alvero.youmonitor.repository.ErrorCode;
import com.alvero.youmonitor.repository.RepositoryMetaStore;
import com.alvero.youmonitor.repository.dto.ApiMessage;
import com.alvero.youmonitor.repository.dto.ChunksResponse;
import com.alvero.youmonitor.repository.dto.Envelope;
import com.alvero.youmonitor.repository.dto.FileListing;
import com.alvero.youmonitor.repository.dto.RepositoryInfo;
import com.alvero.youmonitor.repository.dto.RepositoryList;
import com.alvero.youmonitor.repository.dto.ServerInfo;
import com.alvero.youmonitor.repository.dto.SyncRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

/**
 * Binds an HttpServer to the loopback address with three contexts: server info, the list of
 * subfolders whose metadata RepositoryMetaStore can read, and sync. A sync request is decoded from
 * JSON with JsonCodec.GSON, its repository is found by GUID by reading each subfolder's metadata
 * again, and the first non-null part in the order info, chunks, files, download picks the answer.
 * Files are listed sorted by path, without the metadata folder, with modification times in whole
 * seconds; each chunk covers [ranges[i], ranges[i+1]) and hashes every file's name, size and time
 * with SHA-256. Errors go back as an error Envelope with status 200, except for download, which
 * uses 400 or 404 and serves only regular files inside the repository and outside its metadata
 * folder.
 */
public final class SharingServer implements Closeable {
  private final @NotNull File root;
  private final @NotNull HttpServer server;

  public SharingServer(@NotNull File root, int port) throws IOException {
    this.root = root;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext(Endpoints.INFO_PATH, exchange -> respond(exchange, new ServerInfo("sharing stand-in " + root.getName())));
    server.createContext(Endpoints.REPOSITORIES_PATH, exchange -> respond(exchange, listRepositories()));
    server.createContext(Endpoints.SYNC_PATH, this::sync);
    server.start();
  }

  public @NotNull URI getUri() {
    InetSocketAddress address = server.getAddress();
    return URI.create("http://" + address.getHostString() + ":" + address.getPort());
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    SharingServer server = new SharingServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8090);
    System.out.println("Sharing stand-in serves " + args[0] + " at " + server.getUri());
  }

  private @NotNull RepositoryList listRepositories() {
    ArrayList<RepositoryInfo> repositories = new ArrayList<>();
    File[] dirs = root.listFiles(File::isDirectory);
    for (File dir : dirs == null ? new File[0] : dirs) {
      RepositoryInfo info = RepositoryMetaStore.readMeta(dir);
      if (info != null) {
        repositories.add(info);
      }
    }
    return new RepositoryList(repositories);
  }

  private @Nullable2 File findRepository(@NotNull String guid) {
    File[] dirs = root.listFiles(File::isDirectory);
    for (File dir : dirs == null ? new File[0] : dirs) {
      RepositoryInfo info = RepositoryMetaStore.readMeta(dir);
      if (info != null && info.getGuid().equals(guid)) {
        return dir;
      }
    }
    return null;
  }

  private void sync(@NotNull HttpExchange exchange) throws IOException {
    SyncRequest request = JsonCodec.GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), SyncRequest.class);
    if (request == null) {
      respond(exchange, ErrorCode.SYNC_REQUEST_NOT_SPECIFIED);
      return;
    }
    if (request.repositoryGuid == null) {
      respond(exchange, ErrorCode.REPOSITORY_NOT_SPECIFIED);
      return;
    }
    File repository = findRepository(request.repositoryGuid);
    if (repository == null) {
      respond(exchange, ErrorCode.REPOSITORY_NOT_FOUND);
    }
    else if (request.info != null) {
      respond(exchange, RepositoryMetaStore.readMeta(repository));
    }
    else if (request.chunks != null) {
      chunks(exchange, repository, request.chunks.ranges);
    }
    else if (request.files != null) {
      respond(exchange, new FileListing(filesIn(repository, request.files.start, request.files.end)));
    }
    else if (request.download != null) {
      download(exchange, repository, request.download.file);
    }
    else {
      respond(exchange, ErrorCode.UNKNOWN_SYNC_REQUEST);
    }
  }

  private void chunks(@NotNull HttpExchange exchange, @NotNull File repository, @Nullable2 long[] ranges) throws IOException {
    if (ranges == null) {
      respond(exchange, ErrorCode.RANGES_NOT_SPECIFIED);
      return;
    }
    if (ranges.length < 2) {
      respond(exchange, ErrorCode.RANGES_MUST_BE_OF_SIZE_2_OR_GREATER);
      return;
    }
    ArrayList<ChunksResponse.Chunk> chunks = new ArrayList<>();
    for (int i = 0; i + 1 < ranges.length; i++) {
      if (ranges[i] >= ranges[i + 1]) {
        respond(exchange, ErrorCode.END_TIME_MUST_BE_BIGGER);
        return;
      }
      ChunksResponse.Chunk chunk = new ChunksResponse.Chunk(ranges[i], ranges[i + 1]);
      MessageDigest digest = sha256();
      for (FileListing.FileEntry file : filesIn(repository, chunk.start, chunk.end)) {
        chunk.min = chunk.count == 0 ? file.modified : Math.min(chunk.min, file.modified);
        chunk.max = Math.max(chunk.max, file.modified);
        chunk.count++;
        chunk.size += file.size;
        digest.update((file.name + "\n" + file.size + "\n" + file.modified + "\n").getBytes(StandardCharsets.UTF_8));
      }
      chunk.hash = HexFormat.of().formatHex(digest.digest());
      chunks.add(chunk);
    }
    respond(exchange, new ChunksResponse(chunks));
  }

  private void download(@NotNull HttpExchange exchange, @NotNull File repository, @Nullable2 String name) throws IOException {
    if (name == null) {
      respond(exchange, 400, ErrorCode.FILE_NOT_SPECIFIED);
      return;
    }
    Path base = repository.toPath().toRealPath();
    Path file = base.resolve(name).normalize();
    if (!file.startsWith(base) || file.startsWith(base.resolve(RepositoryMetaStore.META_DIR_NAME))) {
      respond(exchange, 400, ErrorCode.INVALID_PATH);
      return;
    }
    if (!Files.isRegularFile(file)) {
      respond(exchange, 404, ErrorCode.FILE_NOT_FOUND);
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    exchange.sendResponseHeaders(200, Files.size(file));
    try (OutputStream out = exchange.getResponseBody()) {
      Files.copy(file, out);
    }
  }

  /**
   * The shared files of a repository modified (in seconds) in [start, end), by name.
   */
  private static @NotNull ArrayList<FileListing.FileEntry> filesIn(@NotNull File repository, long start, long end) throws IOException {
    Path base = repository.toPath();
    ArrayList<FileListing.FileEntry> files = new ArrayList<>();
    List<Path> paths;
    try (Stream<Path> walk = Files.walk(base)) {
      paths = walk.filter(Files::isRegularFile)
        .filter(path -> !base.relativize(path).startsWith(RepositoryMetaStore.META_DIR_NAME))
        .sorted()
        .toList();
    }
    for (Path path : paths) {
      long modified = Files.getLastModifiedTime(path).toMillis() / 1000;
      if (modified >= start && modified < end) {
        files.add(new FileListing.FileEntry(base.relativize(path).toString().replace(File.separatorChar, '/'), Files.size(path), modified));
      }
    }
    return files;
  }

  private static @NotNull MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void respond(@NotNull HttpExchange exchange, @NotNull ApiMessage payload) throws IOException {
    send(exchange, 200, Envelope.fromPayload(payload, JsonCodec.GSON));
  }

  private static void respond(@NotNull HttpExchange exchange, @NotNull ErrorCode error) throws IOException {
    respond(exchange, 200, error);
  }

  private static void respond(@NotNull HttpExchange exchange, int status, @NotNull ErrorCode error) throws IOException {
    send(exchange, status, Envelope.fromErrorCode(error));
  }

  private static void send(@NotNull HttpExchange exchange, int status, @NotNull Envelope envelope) throws IOException {
    byte[] body = JsonCodec.GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
