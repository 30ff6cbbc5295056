/*
 * Talks to the repository sharing service for one repository through a connector. Each JSON call
 * goes through sendRequest, which puts the payload in the request body, executes the exchange,
 * checks status and content type, unwraps the Envelope and returns the typed payload or throws
 * ServiceException. The constructor already fetches server info, so building a client fails with
 * ServiceException when the service cannot be reached. The sync calls post a SyncRequest to one
 * path with one sub-request set; downloadFile streams the raw body to a consumer instead.
 */
package com.alvero.youmonitor.repository;

import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import com.alvero.util.http.ContentType;
import com.alvero.util.http.HttpExchange;
import com.alvero.util.http.HttpStatus;
import com.alvero.util.json.JsonCodec;
import com.alvero.util.logging.Log;
import com.alvero.youmonitor.repository.dto.ApiMessage;
import com.alvero.youmonitor.repository.dto.ChunksResponse;
import com.alvero.youmonitor.repository.dto.Envelope;
import com.alvero.youmonitor.repository.dto.FileListing;
import com.alvero.youmonitor.repository.dto.RepositoryInfo;
import com.alvero.youmonitor.repository.dto.RepositoryList;
import com.alvero.youmonitor.repository.dto.ServerInfo;
import com.alvero.youmonitor.repository.dto.ServiceError;
import com.alvero.youmonitor.repository.dto.SyncRequest;
import com.alvero.youmonitor.service.client.Connector;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

public final class SharingClient {

  private final @NotNull Connector connector;
  /**
   * Sent as repositoryGuid in every sync call.
   */
  private final @NotNull String repository;

  // retrieved right at the beginning, when the client is created
  private final ServerInfo serverInfo;

  public SharingClient(final @NotNull Connector connector,
                       final @NotNull String repository) {
    this.connector = connector;
    this.repository = repository;

    // A failure here escapes the constructor as ServiceException, so every existing client has a
    // non-null serverInfo for toString.
    serverInfo = sendRequest(Endpoints.INFO_PATH, null, ServerInfo.class);
  }

  private @NotNull HttpExchange createRequest(@NotNull String relativePath, @Nullable2 ApiMessage payload) {
    final HttpExchange exchange = connector.createExchange(relativePath);
    // A null payload gives an empty body, not the JSON text null.
    final String json = payload == null ? "" : JsonCodec.GSON.toJson(payload);
    exchange.setRequestBody(json);
    return exchange;
  }

  /**
   * Checks run in order: fixed messages for 401, 403 and 404, then any other non-200 status, a
   * JSON content type, a non-null envelope, no error, and a non-null payload. A 500 gives "Error
   * code 500"; a 200 whose envelope holds code 70 gives "Service error code 70: repository is not
   * found".
   */
  private @NotNull <T extends ApiMessage> T sendRequest(@NotNull String relativePath,
                                                        @Nullable2 ApiMessage payload,
                                                        @NotNull Class<T> resultClass) {
    final HttpExchange exchange = createRequest(relativePath, payload);

    try {
      final int statusCode = exchange.execute();

      if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
        throw new ServiceException("Error code 401: unauthorized", null, exchange);
      }
      if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
        throw new ServiceException("Error code 403: forbidden", null, exchange);
      }
      if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
        throw new ServiceException("Error code 404: not found", null, exchange);
      }
      if (statusCode != HttpStatus.OK.code) {
        throw new ServiceException("Error code " + statusCode, null, exchange);
      }

      // A substring test, so parameters after the MIME type still pass.
      if (!exchange.getContentType().contains(ContentType.APPLICATION_JSON.mimeType)) {
        throw new ServiceException("Unexpected response type", null, exchange);
      }

      final Envelope envelope = JsonCodec.GSON.fromJson(exchange.getContent(), Envelope.class);
      if (envelope == null) {
        throw new ServiceException("Null result", null, exchange);
      }

      final ServiceError ase = envelope.getError();
      if (ase != null) {
        throw new ServiceException("Service error code " + ase.code + ": " + ase.message, null, exchange);
      }

      final T resultMessage = envelope.parsePayload(resultClass, JsonCodec.GSON);
      if (resultMessage == null) {
        throw new ServiceException("Null message", null, exchange);
      }

      return resultMessage;
    }
    catch (Exception e) {
      // This also catches the ServiceExceptions thrown above, which toServiceException returns
      // without wrapping.
      throw toServiceException(e, exchange);
    }
  }

  /**
   * Logs each failure, then returns an existing ServiceException as is after tracing status and
   * body, or wraps an unknown host or any other exception in a new one naming the host; the
   * exchange is kept in all cases.
   */
  private @NotNull ServiceException toServiceException(final @NotNull Throwable e,
                                                       final @NotNull HttpExchange exchange) {
    Log.error(e);

    if (e instanceof ServiceException) {
      Log.trace("Status code=" + exchange.getStatusCode() + "; content=" + exchange.getContent());
      return (ServiceException) e;
    }
    else if (e instanceof UnknownHostException) {
      return new ServiceException("Cannot connect to host " + exchange.getUrl().getHost(), e, exchange);
    }
    else {
      return new ServiceException("Cannot connect to repository sharing service running at "
                                  + exchange.getUrl().getHost(), e, exchange);
    }
  }

  // API calls

  public @NotNull RepositoryList listRepositories() {
    return sendRequest(Endpoints.REPOSITORIES_PATH, null, RepositoryList.class);
  }

  public @NotNull RepositoryInfo getSyncInfo() {
    SyncRequest syncRequest = new SyncRequest(repository);
    syncRequest.info = new SyncRequest.InfoRequest();
    return sendRequest(Endpoints.SYNC_PATH, syncRequest, RepositoryInfo.class);
  }

  /**
   * The client sends ranges without checking them.
   */
  public @NotNull ChunksResponse getSyncChunks(final long[] ranges) {
    SyncRequest syncRequest = new SyncRequest(repository);
    syncRequest.chunks = new SyncRequest.ChunksRequest(ranges);
    return sendRequest(Endpoints.SYNC_PATH, syncRequest, ChunksResponse.class);
  }

  public @NotNull FileListing getSyncFiles(final long start, final long end) {
    SyncRequest syncRequest = new SyncRequest(repository);
    syncRequest.files = new SyncRequest.FilesRequest(start, end);
    return sendRequest(Endpoints.SYNC_PATH, syncRequest, FileListing.class);
  }

  /**
   * Skips sendRequest: the handler reads the raw body, not an Envelope, so only the status is
   * checked. A non-200 status becomes a RuntimeException with content type, status and body, and
   * the stream is closed once the consumer returns.
   */
  public void downloadFile(@NotNull String file, @NotNull StreamConsumer<InputStream> streamConsumer) {
    SyncRequest syncRequest = new SyncRequest(repository);
    syncRequest.download = new SyncRequest.DownloadRequest(file);
    final HttpExchange exchange = createRequest(Endpoints.SYNC_PATH, syncRequest);

    exchange.setResponseHandler(connection -> {
      try {
        final int statusCode = exchange.getStatusCode();
        if (statusCode != HttpStatus.OK.code) {
          throw new RuntimeException("Request failed: type=" + exchange.getContentType() + "; statusCode=" + statusCode
                                     + "; content=" + exchange.getContent()
          );
        }
        try (final InputStream stream = connection.getInputStream()) {
          streamConsumer.accept(stream);
        }
      }
      catch (Throwable throwable) {
        // Throws the original throwable unchanged, even a checked one, instead of wrapping it.
        throw rethrow(throwable);
      }
    });

    exchange.execute();
  }

  @Override
  public String toString() {
    return "YmController@" + Integer.toHexString(hashCode())
           + "{uri=" + connector.getUri()
           + "; repository=" + repository
           + "; server=" + serverInfo.serverName + "}";
  }


  /**
   * The cast to T is unchecked and erased, so any throwable leaves without a throws clause; the
   * RuntimeException return type only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    //noinspection unchecked
    throw (T) throwable;
  }

  /**
   * Receives the open response stream in downloadFile; the stream is closed after accept returns.
   */
  public interface StreamConsumer<T> {
    void accept(T value);
  }

}
