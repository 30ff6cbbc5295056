package com.alvero.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DateFormats {
  /** Formats a time in milliseconds (or a Date), e.g. 2025-06-06T14:28:00.000+02:00. */
  public static final DateFormat ISO_8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

  private DateFormats() {
  }
}
