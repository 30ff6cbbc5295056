/*
 * Collects the distinct warnings raised while a snapshot loads, and logs every reported warning
 * with its optional details as it arrives.
 */
package com.alvero.method;

import com.alvero.annotations.NotNull;
import com.alvero.annotations.Nullable;
import com.alvero.util.logging.Log;
import com.alvero.util.TextUtils;

import java.util.ArrayList;

public class LoadWarnings {
  private final @NotNull ArrayList<String> warnings = new ArrayList<>();

  public void addWarning(@NotNull String warning) {
    addWarningDetail(warning, null);
  }

  public @NotNull ArrayList<String> getWarnings() {
    return warnings;
  }

  public void addWarningDetail(@NotNull String warning, @Nullable String details) {
    String detailsPostfix = TextUtils.isEmpty(details) ? "" : ": " + details;
    Log.info(warning + detailsPostfix);
    // A repeated warning is logged again but stored once, and details reach only the log, so
    // callers get each message text just once.
    if (!warnings.contains(warning)) {
      warnings.add(warning);
    }
  }
}
