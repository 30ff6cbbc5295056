/*
 * Named HTTP status codes; OK carries the numeric code 200.
 */
package com.alvero.util.http;

public enum HttpStatus {
  OK(200);

  public final int code;

  HttpStatus(int code) {
    this.code = code;
  }
}
