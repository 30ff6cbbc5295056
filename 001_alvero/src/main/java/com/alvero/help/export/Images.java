package com.alvero.help.export;

import com.alvero.annotations.NotNull;

import java.awt.image.BufferedImage;

/**
 * Images that exported charts are painted into.
 */
final class Images {
  private Images() {
  }

  @NotNull
  static BufferedImage createImage(int width, int height) {
    return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
  }
}
