package com.alvero.help;

import com.alvero.annotations.NotNull;

/**
 * A component that shows a text other than through JLabel, with that text as it reads on screen.
 */
public interface TextComponent {
  @NotNull
  String getDisplayText();
}
