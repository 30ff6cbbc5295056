/*
 * Writes a thread's row into a HyperlinkHandler. The icon is chosen by the daemon flag, then a
 * small gap and the name follow, and finally the group, grayed and in parentheses.
 */
package com.alvero.ui;

import com.alvero.annotations.NotNull;
import com.alvero.help.Colors;
import com.alvero.help.IconRegistry;
import com.alvero.help.Spacing;
import com.alvero.method.FinalizerInfo;

/**
 * Writes a thread's row: its icon, name and group.
 */
public final class FinalizerRenderer {
  private FinalizerRenderer() {
  }

  public static void render(@NotNull FinalizerInfo thread, @NotNull HyperlinkHandler sink, @NotNull IconRegistry icons) {
    sink.appendIcon(thread.daemon ? icons.daemonThreadLabel : icons.threadLabel);
    sink.appendGap(Spacing.SMALL);
    sink.appendText(thread.getName());
    // An empty group adds neither the gap nor "()". A group "main" adds " (main)".
    if (!thread.group.isEmpty()) {
      sink.appendGap(Spacing.SMALL);
      sink.appendStyled("(" + thread.group + ")", Colors.GRAYED);
    }
  }
}
