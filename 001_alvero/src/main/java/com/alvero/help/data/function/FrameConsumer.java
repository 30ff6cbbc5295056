/*
 * A callback that takes one non-null item of type T per call.
 */
package com.alvero.help.data.function;

import com.alvero.annotations.NotNull;

public interface FrameConsumer<T> {
  void accept(@NotNull T item);
}
