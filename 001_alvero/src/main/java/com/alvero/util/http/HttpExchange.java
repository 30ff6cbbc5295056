/*
 * Sends a UTF-8 JSON body by POST to one URL and keeps the status code and the connection for
 * later reads. Callers set the body and, if they want, a response handler, then call execute;
 * getStatusCode, getContentType and getContent read the result afterwards. The connection field is
 * shared between execute and these getters, so before execute they give 0 or empty text.
 */
package com.alvero.util.http;

import com.alvero.annotations.NotNull;
import com.alvero.contract.Nullable2;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One POST request with a JSON body and its response, over the JDK's HttpURLConnection. Without a
 * response handler execute() reads the whole body as text; with one, the handler reads it.
 */
public final class HttpExchange {
  private final @NotNull URL url;
  private @NotNull String requestBody = "";
  private @Nullable2 ResponseHandler responseHandler;
  /**
   * Set by execute; while null, getContentType and getContent report no response.
   */
  private @Nullable2 HttpURLConnection connection;
  private int statusCode;
  private @Nullable2 String content;

  public HttpExchange(@NotNull URL url) {
    this.url = url;
  }

  public @NotNull URL getUrl() {
    return url;
  }

  public void setRequestBody(@NotNull String requestBody) {
    this.requestBody = requestBody;
  }

  public void setResponseHandler(@NotNull ResponseHandler responseHandler) {
    this.responseHandler = responseHandler;
  }

  /**
   * Lombok lets an IOException escape unchecked, so callers get it without a throws clause.
   */
  @SneakyThrows(IOException.class)
  public int execute() {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    this.connection = connection;
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", ContentType.APPLICATION_JSON.mimeType);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(requestBody.getBytes(StandardCharsets.UTF_8));
    }
    // getResponseCode sends the request and waits for the status; statusCode must be set before
    // readContent, which uses it to pick the stream.
    statusCode = connection.getResponseCode();
    if (responseHandler != null) {
      responseHandler.handle(connection);
    }
    else {
      content = readContent(connection);
    }
    return statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public @NotNull String getContentType() {
    String type = connection == null ? null : connection.getContentType();
    return type == null ? "" : type;
  }

  /**
   * The response body as text, for an error status the error body; empty before execute().
   */
  public @NotNull String getContent() {
    // The body is read on first call and cached; when a handler ran, execute left content null, so
    // the read happens here.
    if (content == null) {
      content = connection == null ? "" : readContent(connection);
    }
    return content;
  }

  @SneakyThrows(IOException.class)
  private @NotNull String readContent(@NotNull HttpURLConnection connection) {
    // For status 400 and above HttpURLConnection puts the body on the error stream, which can be
    // null when there is none; that gives empty text.
    try (InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
      return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public interface ResponseHandler {
    void handle(@NotNull HttpURLConnection connection) throws IOException;
  }
}
