/*
 * Contract for consumers that take events one by one, then flush results.
 */
package com.alvero.jfr.events;

import com.alvero.annotations.NotNull;

interface EventHandler {
  void handleEvent(@NotNull JfrEvent event);

  void flush();
}
