package com.alvero.method.sets;

import com.alvero.Natives;
import com.alvero.annotations.NotNull;

/**
 * Gives bit sets the handles under which {@link Natives} reaches their words.
 */
public final class BitSetFactory {
  long register(@NotNull long[] words) {
    return Natives.newHandle(words);
  }

  void release(long handle) {
    Natives.releaseHandle(handle);
  }
}
